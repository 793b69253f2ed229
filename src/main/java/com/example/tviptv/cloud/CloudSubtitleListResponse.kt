/*
 * Describes a subtitle list reply; every field has a default, so missing keys still decode.
 */
package com.example.tviptv.cloud

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class CloudSubtitleListResponse(
    val ok: Boolean = false,
    val count: Int = 0,
    val subtitles: List<CloudSubtitleItem> = emptyList(),
    val error: String? = null,
    val message: String? = null
)
