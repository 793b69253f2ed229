package com.example.tviptv.ui

import com.example.tviptv.catalog.CatalogRepository

internal suspend fun loadSeriesRail(
    catalog: CatalogRepository,
    railKey: String,
    activity: SeriesSectionActivity,
) {
    try {
        catalog.preloadFullCloudCatalog(false)
        // The full cloud catalog is preloaded first; at most 200 rail items are requested.
        val items = catalog.cloudSeriesRailItems(railKey, 200)
        // With no items, no snapshot is started and the screen is left unchanged.
        if (items.isEmpty()) return

        OnCreateHelpers.startSnapshot(activity, items)
    } catch (_: Throwable) {
        // Failures are ignored; nothing is shown for this rail.
    }
}
