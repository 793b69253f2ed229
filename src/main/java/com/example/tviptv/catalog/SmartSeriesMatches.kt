/*
 * Finds series provider variants for a title by its normalized key, in the same way as the movie
 * search. Stored series are checked first. Series categories are then refreshed in priority order,
 * and the scan stops at the first refresh that produces matches.
 */
package com.example.tviptv.catalog

import android.util.Log
import com.example.tviptv.db.CatalogType
import com.example.tviptv.library.LibraryItem
import com.example.tviptv.util.MediaTitleNormalizer

suspend fun CatalogRepository.findSeriesMatchesSmartScan(
    title: String,
    scanLimitCategories: Int,
    year: Int,
    limit: Int
): List<LibraryItem> {
    val key = MediaTitleNormalizer.normalizedSearchKey(title)
    if (key.isBlank()) return emptyList()
    // A blank key has already returned empty, so this lookup always gets a usable key.
    smartSeriesVariants(key, year, limit).takeIf { it.isNotEmpty() }?.let { return it }

    ensureCategoriesLoaded(CatalogType.SERIES)

    // Refresh categories one at a time and stop as soon as a match shows up.
    val categories = prioritizedSearchCategories(CatalogType.SERIES)
        .take(scanLimitCategories.coerceIn(1, 40))
    for (category in categories) {
        // A failing category is only logged, and the next lines still query whatever stored data
        // exists.
        runCatching { refreshSeriesCategory(category.categoryId) }
            .onFailure { Log.w("CatalogRepository", "Smart series search category failed cat=${category.categoryId}", it) }
        smartSeriesVariants(key, year, limit).takeIf { it.isNotEmpty() }?.let { return it }
    }
    return emptyList()
}

private suspend fun CatalogRepository.smartSeriesVariants(
    key: String,
    year: Int,
    limit: Int
): List<LibraryItem> {
    // The result limit is clamped too: 0 becomes 1 and 500 becomes 200.
    val yearFilter = year.takeIf { it > 0 }
    return series.variantsByNormalizedTitle(key, yearFilter, limit.coerceIn(1, 200))
        .map { it.toSeriesProviderVariantItem() }
}
