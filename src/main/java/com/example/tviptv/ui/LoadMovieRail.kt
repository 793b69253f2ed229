package com.example.tviptv.ui

import com.example.tviptv.catalog.CatalogRepository
import com.example.tviptv.ui.screens.PosterAdapter

internal suspend fun loadMovieRail(
    catalog: CatalogRepository,
    railKey: String,
    activity: MoviesSectionActivity,
    adapter: PosterAdapter,
) {
    try {
        catalog.preloadFullCloudCatalog(false)
        val items = catalog.cloudMovieRailItems(railKey, 200)
        // An empty rail leaves the adapter's current content unchanged, and any thrown failure is
        // swallowed silently.
        if (items.isNotEmpty()) {
            activity.startSnapshot(adapter, items)
        }
    } catch (_: Throwable) {
    }
}
