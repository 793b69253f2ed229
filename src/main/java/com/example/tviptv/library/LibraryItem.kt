package com.example.tviptv.library

/**
 * One poster/row the screens show. [key] is the stable identity ("MOVIE:<id>", "SERIES:<id>",
 * "LIVE:<id>", "CATEGORY_MOVIE:<catId>", "CLOUD_SERIES:<..>", ...); [id] is the numeric stream,
 * series or category id behind it.
 */
data class LibraryItem(
    val key: String,
    val type: ContentType,
    val id: Long,
    val title: String,
    val posterUrl: String? = null,
    val tmdbId: Int? = null,
    val year: Int? = null,
    val rating: Double? = null,
    val overview: String? = null,
    val addedAt: Long? = null,
    val updatedAt: Long? = null,
    val containerExt: String? = null,
    val metadataUpdatedAt: Long? = null,
)
