/*
 * Holds four TV result rails with their save time, and any rail missing when read back defaults to
 * an empty list.
 */
package com.example.tviptv.tmdb

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class CachedTvRails(
    val savedAtMs: Long,
    val trending: List<TmdbResult> = emptyList(),
    val popular: List<TmdbResult> = emptyList(),
    val topRated: List<TmdbResult> = emptyList(),
    val onAir: List<TmdbResult> = emptyList()
)
