/*
 * Holds five movie result rails with the time they were saved, and any rail missing when read back
 * from JSON becomes an empty list.
 */
package com.example.tviptv.tmdb

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class CachedMovieRails(
    val savedAtMs: Long,
    val trending: List<TmdbResult> = emptyList(),
    val popular: List<TmdbResult> = emptyList(),
    val topRated: List<TmdbResult> = emptyList(),
    val nowPlaying: List<TmdbResult> = emptyList(),
    val upcoming: List<TmdbResult> = emptyList()
)
