package com.example.tviptv.ui

import com.example.tviptv.R
import com.example.tviptv.catalog.CatalogRepository
import com.example.tviptv.db.CatalogType
import com.example.tviptv.localization.uiText
import com.example.tviptv.ui.screens.PosterAdapter
import com.example.tviptv.ui.util.DeltaToast

internal suspend fun loadCategoryProvider(
    catalog: CatalogRepository,
    categoryId: Long,
    activity: MoviesSectionActivity,
    adapter: PosterAdapter,
) {
    try {
        // The loading toast shows only when the category has no local rows yet, so cached
        // categories refresh quietly.
        if (catalog.categoryLocalCount(CatalogType.MOVIE, categoryId) <= 0) {
            DeltaToast.show(activity, activity.uiText(R.string.runtime_loading_this_category_4fe031a6), false)
        }
        catalog.ensureCategoryFresh(CatalogType.MOVIE, categoryId)
        // This runs only if the freshness check did not throw.
        adapter.refresh()
    } catch (_: Throwable) {
    }
}
