/*
 * Holds a catalog job's status and running counts read from JSON; every property has a default, so
 * missing keys give null strings and zero counts.
 */
package com.example.tviptv.cloud

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class CloudCatalogJobResponse(
    val id: String? = null,
    val status: String? = null,
    val total: Int = 0,
    val done: Int = 0,
    val newItems: Int = 0,
    val updatedItems: Int = 0,
    val metadataOk: Int = 0,
    val metadataFailed: Int = 0,
    val subtitlesDownloaded: Int = 0,
    val subtitlesSkipped: Int = 0,
    val subtitlesNotFound: Int = 0,
    val subtitlesFailed: Int = 0,
    val current: String? = null,
    val message: String? = null
)
