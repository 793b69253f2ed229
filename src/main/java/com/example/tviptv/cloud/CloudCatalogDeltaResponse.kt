/*
 * Data holder that Moshi reads and writes through CloudCatalogDeltaResponseJsonAdapter: two flags,
 * eight Int counts and four nullable strings, each defaulting to false, 0 or null, so a JSON key
 * that is absent leaves its default.
 */
package com.example.tviptv.cloud

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class CloudCatalogDeltaResponse(
    val ok: Boolean = false,
    val same: Boolean = false,
    val received: Int = 0,
    val accepted: Int = 0,
    val added: Int = 0,
    val updated: Int = 0,
    val unchanged: Int = 0,
    val removed: Int = 0,
    val metadataQueued: Int = 0,
    val jobId: String? = null,
    val total: Int = 0,
    val catalogHash: String? = null,
    val error: String? = null,
    val message: String? = null
)
