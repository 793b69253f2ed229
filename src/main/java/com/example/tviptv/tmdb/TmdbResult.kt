package com.example.tviptv.tmdb

import com.squareup.moshi.Json

/**
 * One TMDB movie (title, release_date) or TV show (name, first_air_date).
 */
data class TmdbResult(
    @Json(name = "id") val id: Int,
    @Json(name = "title") val title: String? = null,
    @Json(name = "name") val name: String? = null,
    @Json(name = "release_date") val releaseDate: String? = null,
    @Json(name = "first_air_date") val firstAirDate: String? = null,
    @Json(name = "vote_average") val voteAverage: Double? = null,
    @Json(name = "vote_count") val voteCount: Int? = null,
    @Json(name = "popularity") val popularity: Double? = null,
    @Json(name = "poster_path") val posterPath: String? = null,
    @Json(name = "backdrop_path") val backdropPath: String? = null,
    @Json(name = "overview") val overview: String? = null,
    @Json(name = "genre_ids") val genreIds: List<Int>? = null,
) {
    /**
     * The year of the release or first air date, e.g. "2019-05-01" gives 2019.
     */
    fun inferredYear(): Int? =
        (releaseDate ?: firstAirDate)?.take(4)?.toIntOrNull()
}
