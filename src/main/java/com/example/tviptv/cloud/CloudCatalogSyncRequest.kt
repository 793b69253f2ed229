/*
 * Request body for a catalog sync: the items, plus options for metadata, subtitles, languages,
 * sources and forced refresh. Every option has a default; the items do not.
 */
package com.example.tviptv.cloud

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class CloudCatalogSyncRequest(
    val items: List<CloudCatalogItem>,
    val defaultType: String = "movie",
    val syncMetadata: Boolean = true,
    val syncSubtitles: Boolean = false,
    val languages: String = "hr,sr,bs,en",
    val sources: String = "opensubtitles,titlovi",
    val forceRefresh: Boolean = false,
)
