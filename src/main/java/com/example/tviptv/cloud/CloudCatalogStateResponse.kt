/*
 * Holds the reply about a catalog's sync state: counts, catalog hash, last sync time and error
 * text. Every field has a default, so absent JSON keys still decode.
 */
package com.example.tviptv.cloud

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class CloudCatalogStateResponse(
    val ok: Boolean = false,
    val profileId: String? = null,
    val mediaType: String? = null,
    val catalogHash: String? = null,
    val itemCount: Int = 0,
    val added: Int = 0,
    val updated: Int = 0,
    val removed: Int = 0,
    val lastSyncAt: Long = 0L,
    val error: String? = null,
    val message: String? = null,
)
