/*
 * Holds one category's ids and names read from JSON; every field is optional and defaults to null.
 */
package com.example.tviptv.cloud

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class CloudCatalogIndexCategory(
    val categoryId: String? = null,
    val id: String? = null,
    val name: String? = null,
    val categoryName: String? = null
)
