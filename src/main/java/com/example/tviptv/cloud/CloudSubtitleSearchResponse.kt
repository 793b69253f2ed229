package com.example.tviptv.cloud

/**
 * ok false, or no subtitles with an error, is a rejected search; message is shown to the user.
 */
data class CloudSubtitleSearchResponse(
    val ok: Boolean = false,
    val count: Int = 0,
    val subtitles: List<CloudSubtitleItem> = emptyList(),
    val error: String? = null,
    val message: String? = null,
)
