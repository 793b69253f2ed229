package com.example.tviptv.ui

import com.example.tviptv.R
import com.example.tviptv.catalog.CatalogRepository
import com.example.tviptv.localization.uiText
import com.example.tviptv.ui.screens.LeftPaneItem
import com.example.tviptv.ui.screens.PosterAdapter

internal suspend fun selectLeftPaneItem(
    activity: MoviesSectionActivity,
    item: LeftPaneItem,
    catalog: CatalogRepository,
    baseTitle: String,
    adapter: PosterAdapter,
) {
    activity.menuEverUsed = true
    // The "all" entry loads with no category id and a localized title. Other ids parse to Long,
    // and a non-numeric id also becomes null.
    if (item.id == "all") {
        activity.loadProvider(catalog, baseTitle, adapter, null, activity.uiText(R.string.runtime_all_movies))
    } else {
        activity.loadProvider(catalog, baseTitle, adapter, item.id.toLongOrNull(), item.title)
    }
}
