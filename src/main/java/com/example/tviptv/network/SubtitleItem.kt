/*
 * One subtitle result: an id plus optional attributes, both defaulting to null.
 */
package com.example.tviptv.network

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class SubtitleItem(
    val id: String? = null,
    val attributes: SubtitleAttributes? = null
)
