/*
 * Declares the TMDB endpoints for Retrofit: four movie lists and a filtered discover query. Each
 * takes the API key, display language and page as query parameters and returns one
 * TmdbSearchResponse page.
 */
package com.example.tviptv.tmdb

import retrofit2.http.GET
import retrofit2.http.Query

interface TmdbApi {
    /**
     * The paths have no leading slash, so Retrofit resolves them against the base URL, which must
     * end in "/".
     */
    @GET("movie/popular")
    suspend fun moviePopular(
        @Query("api_key") apiKey: String,
        @Query("language") language: String,
        @Query("page") page: Int,
    ): TmdbSearchResponse

    @GET("movie/top_rated")
    suspend fun movieTopRated(
        @Query("api_key") apiKey: String,
        @Query("language") language: String,
        @Query("page") page: Int,
    ): TmdbSearchResponse

    @GET("movie/now_playing")
    suspend fun movieNowPlaying(
        @Query("api_key") apiKey: String,
        @Query("language") language: String,
        @Query("page") page: Int,
    ): TmdbSearchResponse

    @GET("movie/upcoming")
    suspend fun movieUpcoming(
        @Query("api_key") apiKey: String,
        @Query("language") language: String,
        @Query("page") page: Int,
    ): TmdbSearchResponse

    /**
     * Null filters are left out of the query.
     */
    @GET("discover/movie")
    suspend fun discoverMovies(
        @Query("api_key") apiKey: String,
        @Query("language") language: String,
        @Query("page") page: Int,
        @Query("with_genres") genreId: Int?,
        @Query("with_original_language") withOriginalLanguage: String?,
        @Query("primary_release_date.gte") primaryReleaseDateGte: String?,
        @Query("primary_release_date.lte") primaryReleaseDateLte: String?,
        @Query("sort_by") sortBy: String,
    ): TmdbSearchResponse
}
