package com.example.tviptv.cloud

import android.content.Context
import com.example.tviptv.catalog.CatalogRepository
import com.example.tviptv.library.LibraryItem
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object CloudRailResolver {

    /**
     * Switches to the IO dispatcher, so it can be called from the main thread.
     */
    suspend fun movieRail(
        context: Context,
        catalog: CatalogRepository,
        railKey: String,
        limit: Int = 24
    ): List<LibraryItem> = withContext(Dispatchers.IO) {
        // Request three times the wanted size (at least 36, at most 200), then keep the first `limit`.
        val fetchLimit = (limit.coerceAtLeast(12) * 3).coerceAtMost(200)
        // Limit 24 fetches 72; limits from 67 up fetch 200, so never more than 200 items. A
        // negative limit makes take throw.
        CloudRailRepository.movieRail(context, railKey, fetchLimit).take(limit)
    }

    suspend fun seriesRail(
        context: Context,
        catalog: CatalogRepository,
        railKey: String,
        limit: Int = 24
    ): List<LibraryItem> = withContext(Dispatchers.IO) {
        // Request three times the wanted size (at least 36, at most 200), then keep the first `limit`.
        val fetchLimit = (limit.coerceAtLeast(12) * 3).coerceAtMost(200)
        CloudRailRepository.seriesRail(context, railKey, fetchLimit).take(limit)
    }
}
