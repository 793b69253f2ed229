/*
 * Holds a catalog delta request; mediaType, catalogHash and items are required, the other fields
 * have defaults, and defaultType defaults to mediaType.
 */
package com.example.tviptv.cloud

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class CloudCatalogDeltaRequest(
    val profileId: String = "default",
    val mediaType: String,
    val defaultType: String = mediaType,
    val catalogHash: String,
    val items: List<CloudCatalogItem>,
    val syncMetadata: Boolean = false,
    val syncSubtitles: Boolean = false,
    val languages: String = "hr,sr,bs,en",
    val sources: String = "opensubtitles,titlovi",
    val forceRefresh: Boolean = false,
)
