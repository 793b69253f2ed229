/*
 * Holds one page of TMDB results and its total page count; missing fields become an empty list and
 * null.
 */
package com.example.tviptv.tmdb

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class TmdbSearchResponse(
    @Json(name = "results") val results: List<TmdbResult> = emptyList(),
    @Json(name = "total_pages") val totalPages: Int? = null,
)
