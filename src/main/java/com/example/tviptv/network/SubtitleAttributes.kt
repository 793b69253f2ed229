/*
 * Subtitle language, release, download count and file list, each with a default.
 */
package com.example.tviptv.network

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class SubtitleAttributes(
    val language: String? = null,
    val release: String? = null,
    val download_count: Int? = null,
    val files: List<SubtitleFile> = emptyList()
)
