package com.example.tviptv.catalog

import android.util.Log
import com.example.tviptv.db.CatalogType
import com.example.tviptv.db.CategoryEntity
import com.example.tviptv.db.MovieDao
import com.example.tviptv.db.SeriesDao

// Local catalog import: imports each category by type, reports progress and, when asked,
// clears entries that belong to none of the imported categories. The bulk provider import
// is disabled in Instant Provider Mode.
class CatalogRepository(
    private val movies: MovieDao,

    private val series: SeriesDao,

) {

    private suspend fun importLocalMediaCategories(
        type: CatalogType,
        categories: List<CategoryEntity>,
        forceClear: Boolean,
        onProgress: ((Int, Int, Int) -> Unit)?,
    ): LocalCatalogBuildResult {
        // One timestamp is shared by every category in this run.
        val now = System.currentTimeMillis()
        val total = categories.size
        // An empty list returns before the clear step, so nothing is cleared even with forceClear.
        if (total == 0) return LocalCatalogBuildResult(type, 0, 0, 0)

        var done = 0
        var items = 0
        var failed = 0
        categories.forEach { category ->
            try {
                val imported = when (type) {
                    CatalogType.MOVIE -> importMovieCategoryLocal(category, now, forceClear)
                    CatalogType.SERIES -> importSeriesCategoryLocal(category, now, forceClear)
                    CatalogType.LIVE -> 0
                }
                items += imported
            } catch (error: Throwable) {
                failed++
                Log.w("CatalogRepository", "Local catalog import failed type=$type cat=${category.categoryId}", error)
            } finally {
                // This sits in finally so a failed category still advances the count. With 3
                // categories and one failure, the last call reports done=3 of total=3.
                done++
                onProgress?.invoke(done, total, items)
            }
        }

        // Clearing runs only after every category has been attempted, even if some of them failed.
        if (forceClear) {
            val keepIds = categories.map { it.categoryId }.filter { it > 0 }
            // Non-positive ids are dropped. If none remain, no clear runs at all, and the result
            // matches the no-clear case.
            if (keepIds.isEmpty()) return LocalCatalogBuildResult(type, total, items, failed)
            when (type) {
                CatalogType.MOVIE -> movies.clearExceptCategories(keepIds)

                CatalogType.SERIES -> series.clearExceptCategories(keepIds)

                CatalogType.LIVE -> Unit
            }
        }

        return LocalCatalogBuildResult(type, total, items, failed)
    }

    private suspend fun tryImportProviderCatalogBulk(
        type: CatalogType,
        categories: List<CategoryEntity>,
        forceClear: Boolean,
        now: Long,
        onProgress: ((Int, Int, Int) -> Unit)?,
    ): LocalCatalogBuildResult? {
        // Returns null for every type.
        if (type != CatalogType.MOVIE && type != CatalogType.SERIES) return null

        val categoryIds = categories.map { it.categoryId }.filter { it > 0 }.toSet()
        val categoryNamesById = categories.associate { it.categoryId to it.name }

        Log.i("CatalogRepository", "Bulk provider import disabled in Instant Provider Mode type=$type")
        return null
    }

}
