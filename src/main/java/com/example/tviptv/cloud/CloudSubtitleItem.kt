/*
 * Describes one subtitle entry decoded from JSON, where only id is required.
 */
package com.example.tviptv.cloud

import com.squareup.moshi.JsonClass

/**
 * Moshi generates the adapter at build time, so fields missing from the JSON take these null
 * defaults.
 */
@JsonClass(generateAdapter = true)
data class CloudSubtitleItem(
    val id: String,
    val source: String? = null,
    val language: String? = null,
    val title: String? = null,
    val format: String? = null,
    val downloadUrl: String? = null,
    val cached: Boolean? = null,
    val name: String? = null,
    val error: Boolean? = null
)
