/*
 * Holds a catalog index reply as categories and items plus ok, error and message fields; every
 * property has a default, so missing JSON keys are allowed.
 */
package com.example.tviptv.cloud

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class CloudCatalogIndexResponse(
    val ok: Boolean = false,
    val mediaType: String? = null,
    val profileId: String? = null,
    val generatedAt: Long = 0L,
    val catalogHash: String? = null,
    val categories: List<CloudCatalogIndexCategory> = emptyList(),
    val items: List<CloudCatalogIndexItem> = emptyList(),
    val error: String? = null,
    val message: String? = null,
)
