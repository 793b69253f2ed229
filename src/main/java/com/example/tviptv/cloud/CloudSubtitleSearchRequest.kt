package com.example.tviptv.cloud

/**
 * Body of subtitles/search; languages are two-letter codes in order of preference.
 */
data class CloudSubtitleSearchRequest(
    val query: String,
    val type: String? = null,
    val year: Int? = null,
    val seasonNumber: Int? = null,
    val episodeNumber: Int? = null,
    val languages: List<String>,
)
