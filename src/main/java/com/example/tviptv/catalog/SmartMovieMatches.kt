/*
 * Finds movie provider variants for a title by its normalized key. It checks stored data first,
 * then refreshes prioritized movie categories one at a time. After each refresh it checks again
 * and returns the first non-empty result.
 */
package com.example.tviptv.catalog

import android.util.Log
import com.example.tviptv.db.CatalogType
import com.example.tviptv.library.LibraryItem
import com.example.tviptv.util.MediaTitleNormalizer

suspend fun CatalogRepository.findMovieMatchesSmartScan(
    title: String,
    scanLimitCategories: Int,
    year: Int,
    limit: Int
): List<LibraryItem> {
    val key = MediaTitleNormalizer.normalizedSearchKey(title)
    if (key.isBlank()) return emptyList()
    // Checking stored data before any refresh means a title that already matches never triggers a
    // network scan.
    smartMovieVariants(key, year, limit).takeIf { it.isNotEmpty() }?.let { return it }

    ensureCategoriesLoaded(CatalogType.MOVIE)

    // Refresh categories one at a time and stop as soon as a match shows up.
    val categories = prioritizedSearchCategories(CatalogType.MOVIE)
        .take(scanLimitCategories.coerceIn(1, 40))
    // A scan limit of 0 still refreshes one category, and 100 refreshes at most 40.
    for (category in categories) {
        runCatching { refreshMovieCategory(category.categoryId) }
            .onFailure { Log.w("CatalogRepository", "Smart movie search category failed cat=${category.categoryId}", it) }
        smartMovieVariants(key, year, limit).takeIf { it.isNotEmpty() }?.let { return it }
    }
    return emptyList()
}

private suspend fun CatalogRepository.smartMovieVariants(
    key: String,
    year: Int,
    limit: Int
): List<LibraryItem> {
    // A year of zero or less drops the year filter and matches any year.
    val yearFilter = year.takeIf { it > 0 }
    return movies.variantsByNormalizedTitle(key, yearFilter, limit.coerceIn(1, 200))
        .map { it.toMovieProviderVariantItem() }
}
