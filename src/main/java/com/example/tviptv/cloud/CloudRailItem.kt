/*
 * Holds one rail entry decoded from JSON by a Moshi-generated adapter. A key missing from the JSON
 * leaves its field null, except genres, which falls back to an empty list.
 */
package com.example.tviptv.cloud

import com.squareup.moshi.JsonClass

/**
 * Generated adapter treats a JSON null for genres as an error, since that list is non-nullable.
 * The class keeps containerExt and containerExtension as separate fields and picks neither.
 */
@JsonClass(generateAdapter = true)
data class CloudRailItem(
    val type: String? = null,
    val mediaType: String? = null,
    val railKey: String? = null,
    val position: Int? = null,
    val tmdbId: Long? = null,
    val imdbId: String? = null,
    val title: String? = null,
    val originalTitle: String? = null,
    val providerTitle: String? = null,
    val catalogTitle: String? = null,
    val year: Int? = null,
    val rating: Double? = null,
    val overview: String? = null,
    val overviewLanguage: String? = null,
    val metadataLanguage: String? = null,
    val poster: String? = null,
    val backdrop: String? = null,
    val genres: List<String> = emptyList(),
    val availableInIptv: Boolean? = null,
    val catalogId: String? = null,
    val streamKey: String? = null,
    val providerStreamId: String? = null,
    val categoryId: String? = null,
    val containerExt: String? = null,
    val containerExtension: String? = null
)
