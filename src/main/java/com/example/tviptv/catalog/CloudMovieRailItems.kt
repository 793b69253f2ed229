/*
 * Serves a movie rail on the IO dispatcher from filtered local rows, and falls back to cloud
 * titles only when no local rows remain.
 */
package com.example.tviptv.catalog

import com.example.tviptv.library.LibraryItem
import com.example.tviptv.util.MediaCatalogFilter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Local rail rows first; falls back to cloud titles unless the provider backfill is already complete. */
internal suspend fun CatalogRepository.cloudMovieRailItems(limit: Int, railKey: String): List<LibraryItem> =
    withContext(Dispatchers.IO) {
        // The limit is clamped to 1..200, so 0 gives 1 and 500 gives 200.
        val cap = limit.coerceIn(1, 200)
        // Filtering runs after the cap, so a rail can return fewer rows than asked for.
        val localRows = discoveryRails.movieRail(railKey, cap)
            .filterNot { MediaCatalogFilter.shouldSkipTitle(it.name) }
            .map { it.toMovieLibraryItem() }
        if (localRows.isNotEmpty()) return@withContext localRows
        // Once the backfill is flagged complete, an empty local rail stays empty.
        if (providerBackfillCompleteFlag()) return@withContext emptyList()
        cloudTitles.listRail("movie", railKey, cap).map { it.toCloudLibraryItem() }
    }
