package com.example.tviptv.subtitles

/**
 * One subtitle found by a search. title is what the picker shows: the name when there is one,
 * else the file name.
 */
data class SubtitleCandidate(
    val fileName: String,
    val language: String,
    val fileId: Long,
    val name: String? = null,
    val cloudId: String? = null,
    val downloadUrl: String? = null,
    val format: String? = null,
    val source: String? = null,
    val cached: Boolean = false,
) {
    val title: String get() = name?.takeIf { it.isNotBlank() } ?: fileName
}
