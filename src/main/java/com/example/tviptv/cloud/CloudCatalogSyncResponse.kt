/*
 * Carries a catalog sync result: success flag, item counters, optional job id and error texts,
 * each defaulted for absent JSON keys.
 */
package com.example.tviptv.cloud

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class CloudCatalogSyncResponse(
    val ok: Boolean = false,
    val received: Int = 0,
    val accepted: Int = 0,
    val newItems: Int = 0,
    val updatedItems: Int = 0,
    val alreadyCached: Int = 0,
    val skipped: Int = 0,
    val jobId: String? = null,
    val total: Int = 0,
    val error: String? = null,
    val message: String? = null
)
