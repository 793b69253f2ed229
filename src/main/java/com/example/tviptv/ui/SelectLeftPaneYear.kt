package com.example.tviptv.ui

import com.example.tviptv.catalog.CatalogRepository
import com.example.tviptv.ui.screens.LeftPaneItem
import com.example.tviptv.ui.screens.PosterAdapter

internal suspend fun selectLeftPaneYear(
    activity: MoviesSectionActivity,
    item: LeftPaneItem,
    baseTitle: String,
    catalog: CatalogRepository,
    adapter: PosterAdapter,
) {
    activity.menuEverUsed = true
    // A non-numeric id returns here, after menuEverUsed has already been set.
    val year = item.id.toIntOrNull() ?: return
    activity.loadYear(baseTitle, catalog, adapter, year)
}
