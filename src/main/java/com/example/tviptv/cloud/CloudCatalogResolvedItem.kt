/*
 * Holds one catalog entry as a Moshi-mapped value with twenty nullable fields for provider ids,
 * titles, artwork, year, rating, external ids and metadata or subtitle status; each defaults to
 * null, so a JSON object holding any subset of them decodes.
 */
package com.example.tviptv.cloud

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class CloudCatalogResolvedItem(
    val id: Long? = null,
    val streamKey: String? = null,
    val providerStreamId: String? = null,
    val categoryId: String? = null,
    val type: String? = null,
    val providerTitle: String? = null,
    val title: String? = null,
    val tmdbTitle: String? = null,
    val cleanTitle: String? = null,
    val year: Int? = null,
    val providerPoster: String? = null,
    val poster: String? = null,
    val backdrop: String? = null,
    val overview: String? = null,
    val rating: Double? = null,
    val tmdbId: Long? = null,
    val imdbId: String? = null,
    val metadataStatus: String? = null,
    val subtitleStatus: String? = null,
    val subtitleCount: Int? = null,
)
