/*
 * A single search hit carrying either a provider fileId or, for cloud results, a download URL,
 * plus display, format and cache details.
 */
package com.example.tviptv.subtitles

/**
 * One subtitle found by a search. Cloud results carry fileId 0 and a downloadUrl.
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
    /**
     * A null or blank name falls back to fileName.
     */
    val title: String get() = name?.takeIf { it.isNotBlank() } ?: fileName
}
