/*
 * Holds one catalog entry with three required strings and nullable optional fields that default to
 * null; the annotation requests a Moshi-generated JSON adapter.
 */
package com.example.tviptv.cloud

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class CloudCatalogItem(
    val streamKey: String,
    val type: String,
    val providerTitle: String,
    val providerStreamId: String? = null,
    val categoryId: String? = null,
    val year: Int? = null,
    val containerExt: String? = null,
    val categoryName: String? = null,
    val season: Int? = null,
    val episode: Int? = null,
    val providerPoster: String? = null,
    val tmdbId: Long? = null,
    val imdbId: String? = null,
)
