/*
 * Holds one programme guide entry read from JSON; every field is nullable and defaults to null, so
 * absent keys still parse.
 */
package com.example.tviptv.xtream

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class EpgListing(
    @Json(name = "title") val title: String? = null,
    @Json(name = "description") val description: String? = null,
    @Json(name = "start") val start: String? = null,
    @Json(name = "end") val end: String? = null,
    @Json(name = "start_timestamp") val startTimestamp: Long? = null,
    @Json(name = "stop_timestamp") val stopTimestamp: Long? = null,
)
