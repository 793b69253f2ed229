package com.example.tviptv.xtream

import com.squareup.moshi.Json

/**
 * A live, VOD or series category of the provider. Ids are numeric strings.
 */
data class Category(
    @Json(name = "category_id") val categoryId: String,
    @Json(name = "category_name") val categoryName: String = "",
)
