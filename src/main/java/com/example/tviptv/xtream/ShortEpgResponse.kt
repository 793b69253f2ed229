/*
 * Holds listings from the epg_listings JSON field, empty when it is absent.
 */
package com.example.tviptv.xtream

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class ShortEpgResponse(
    @Json(name = "epg_listings")
    val listings: List<EpgListing> = emptyList()
)
