/*
 * One series entry of the provider's get_series list; every field is nullable and defaults to
 * null, so a missing key does not fail parsing.
 */
package com.example.tviptv.xtream

import com.squareup.moshi.Json

data class SeriesItem(
    @Json(name = "series_id") val seriesId: Long? = null,
    @Json(name = "name") val name: String? = null,
    @Json(name = "cover") val cover: String? = null,
    @Json(name = "category_id") val categoryId: String? = null,
)
