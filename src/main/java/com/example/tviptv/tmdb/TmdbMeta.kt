/*
 * Metadata for one title, built by the enricher and cached as JSON. Fields with defaults may be
 * omitted when constructing.
 */
package com.example.tviptv.tmdb

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class TmdbMeta(
    val tmdbId: Int,
    val title: String,
    val year: Int?,
    val rating: Double?,
    val votes: Int?,
    val popularity: Double?,
    val posterUrl: String?,
    val backdropUrl: String? = null,
    val overview: String? = null,
    val genreIds: List<Int>? = null,
)
