package com.example.tviptv.ui

import com.example.tviptv.R
import com.example.tviptv.catalog.CatalogRepository
import com.example.tviptv.db.CatalogType
import com.example.tviptv.localization.uiText
import com.example.tviptv.ui.util.DeltaToast

internal suspend fun refreshSeriesCategory(
    activity: SeriesSectionActivity,
    catalog: CatalogRepository,
    categoryId: Long,
) {
    try {
        // The loading toast appears only when no rows for this category are stored locally; a
        // category that already has rows refreshes silently.
        if (catalog.categoryLocalCount(CatalogType.SERIES, categoryId) <= 0) {
            DeltaToast.show(activity, activity.uiText(R.string.runtime_loading_this_category_4fe031a6), false)
        }

        catalog.ensureCategoryFresh(CatalogType.SERIES, categoryId)
        // The adapter refreshes only after ensureCategoryFresh returns, so it reloads whatever
        // that call stored.
        activity.posterAdapter.refresh()
    } catch (_: Throwable) {
        // Failures are ignored; the current page stays as it is.
    }
}
