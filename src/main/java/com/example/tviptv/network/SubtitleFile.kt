/*
 * One subtitle file reference; file_id defaults to null when absent.
 */
package com.example.tviptv.network

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class SubtitleFile(
    val file_id: Long? = null
)
