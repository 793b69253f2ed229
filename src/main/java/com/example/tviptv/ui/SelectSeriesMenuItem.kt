package com.example.tviptv.ui

import androidx.lifecycle.lifecycleScope
import com.example.tviptv.AppPrefs
import com.example.tviptv.catalog.CatalogRepository
import com.example.tviptv.catalog.SortMode
import com.example.tviptv.db.CatalogType
import com.example.tviptv.ui.screens.LeftPaneItem
import kotlinx.coroutines.launch

private suspend fun selectSeriesMenuItem(
    item: LeftPaneItem,
    activity: SeriesSectionActivity,
    catalog: CatalogRepository,
) {
    // "all" is handled before parsing because it is not numeric; it is not saved as the last
    // category and starts no refresh.
    if (item.id == "all") {
        activity.binding.tvSectionTitle.text = item.title
        OnCreateHelpers.startPager(activity, catalog.seriesAllPager(query = "", sort = SortMode.RECENT))
        activity.showMenu(false)
        return
    }
    // Other non-numeric ids are ignored and the menu stays open.
    val categoryId = item.id.toLongOrNull() ?: return
    AppPrefs.setLastSeriesCategory(activity, item.id)
    activity.binding.tvSectionTitle.text = item.title
    catalog.markCategoryUsed(CatalogType.SERIES, categoryId)
    OnCreateHelpers.startPager(activity, catalog.seriesPager(categoryId = categoryId, query = "", sort = SortMode.RECENT))
    // The refresh runs in its own coroutine, so the menu closes without waiting for it.
    activity.lifecycleScope.launch { refreshSeriesCategoryById(activity, catalog, categoryId) }
    activity.showMenu(false)
}
