/*
 * Holds a catalog items reply; every field has a default, so partial JSON objects still decode.
 */
package com.example.tviptv.cloud

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class CloudCatalogItemsResponse(
    val ok: Boolean = false,
    val count: Int = 0,
    val items: List<CloudCatalogResolvedItem> = emptyList(),
    val error: String? = null,
    val message: String? = null
)
