/*
 * Holds one catalog index entry read from JSON, and every property defaults to null, so any subset
 * of keys may be present. Several groups cover overlapping data under different keys: the titles,
 * the four poster fields, added/addedAt and the two container fields. The class does not choose
 * between them.
 */
package com.example.tviptv.cloud

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class CloudCatalogIndexItem(
    val type: String? = null,
    val streamKey: String? = null,
    val providerStreamId: String? = null,
    val streamId: Long? = null,
    val seriesId: Long? = null,

    val categoryId: String? = null,

    val title: String? = null,
    val name: String? = null,
    val providerTitle: String? = null,
    val cleanTitle: String? = null,

    val poster: String? = null,
    val posterUrl: String? = null,
    val providerPoster: String? = null,
    val cover: String? = null,

    val tmdbId: Long? = null,
    val imdbId: String? = null,
    val year: Int? = null,
    val overview: String? = null,
    val rating: Double? = null,
    val backdrop: String? = null,

    val addedAt: Long? = null,

    val added: String? = null,

    val containerExt: String? = null,

    val containerExtension: String? = null
)
