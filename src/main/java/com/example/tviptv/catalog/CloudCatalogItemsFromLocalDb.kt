/*
 * Builds the cloud sync payload for one catalog type on the IO dispatcher: each movie or series
 * row from listAllForSync is checked by MediaCatalogFilter.shouldSkipTitle, and each kept row
 * becomes a CloudCatalogItem.
 */
package com.example.tviptv.catalog

import com.example.tviptv.cloud.CloudCatalogItem
import com.example.tviptv.db.CatalogType
import com.example.tviptv.util.MediaCatalogFilter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Builds the sync payload from the full local catalog, leaving out filtered titles. */
internal suspend fun CatalogRepository.cloudCatalogItemsFromLocalDb(type: CatalogType): List<CloudCatalogItem> =
    withContext(Dispatchers.IO) {
        // The when is used as a value, so it must cover every CatalogType, and a new type needs
        // its own branch here.
        when (type) {
            // Movie keys combine a prefix and the id, so streamId 42 gives streamKey "movie:42"
            // and providerStreamId "42"; the sequence filters and maps row by row before building
            // one final list.
            CatalogType.MOVIE ->
                movies.listAllForSync()
                    .asSequence()
                    .filterNot { MediaCatalogFilter.shouldSkipTitle(it.name) }
                    .map { e ->
                        CloudCatalogItem(
                            streamKey = "movie:${e.streamId}",
                            type = "movie",
                            providerTitle = e.name,
                            providerStreamId = e.streamId.toString(),
                            categoryId = e.categoryId.toString(),
                            year = e.year,
                            containerExt = e.containerExt,
                            providerPoster = e.posterUrl,
                            tmdbId = e.tmdbId,
                        )
                    }
                    .toList()
            // Series use the same mapping keyed by seriesId, e.g. "series:7", but they carry no
            // containerExt.
            CatalogType.SERIES ->
                series.listAllForSync()
                    .asSequence()
                    .filterNot { MediaCatalogFilter.shouldSkipTitle(it.name) }
                    .map { e ->
                        CloudCatalogItem(
                            streamKey = "series:${e.seriesId}",
                            type = "series",
                            providerTitle = e.name,
                            providerStreamId = e.seriesId.toString(),
                            categoryId = e.categoryId.toString(),
                            year = e.year,
                            providerPoster = e.posterUrl,
                            tmdbId = e.tmdbId,
                        )
                    }
                    .toList()
            // Live channels are never synced, so this branch returns an empty list.
            CatalogType.LIVE -> emptyList()
        }
    }
