package com.example.tviptv.catalog

import android.util.Log
import com.example.tviptv.db.CatalogType
import com.example.tviptv.db.MovieDao
import com.example.tviptv.db.SeriesDao
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class CatalogRepository(
    private val movies: MovieDao,
    private val series: SeriesDao
) {
    // ===== Manual refresh =====

    /**
     * Forceer een volledige catalogusvernieuwing: categorieën, films, series en de cloudcatalogus.
     * @return Aantal items in de vernieuwde categorieën plus het aantal geladen cloud-items.
     */
    suspend fun manualCatalogRefresh(): Int = withContext(Dispatchers.IO) {
        // Vernieuw eerst lijsten
        refreshCategories(CatalogType.MOVIE)
        refreshCategories(CatalogType.SERIES)
        setProviderBackfillComplete(false)

        var successCount = 0

        // Ids are read only after both category lists have been refreshed above.
        val movieCategoryIds = manualRefreshCategoryIds(CatalogType.MOVIE)
        // The count is read from the database after every attempt, so a failed category still adds
        // its existing rows; the total reflects what is stored, not what was fetched.
        movieCategoryIds.forEach { categoryId ->
            try {
                refreshMovieCategory(categoryId)
            } catch (t: Throwable) {
                Log.w(TAG, "Manual movie refresh failed cat=$categoryId", t)
            }
            // Count movies in database for this category
            successCount += movies.countByCategory(categoryId)
        }
        val seriesCategoryIds = manualRefreshCategoryIds(CatalogType.SERIES)
        seriesCategoryIds.forEach { categoryId ->
            try {
                refreshSeriesCategory(categoryId)
            } catch (t: Throwable) {
                Log.w(TAG, "Manual series refresh failed cat=$categoryId", t)
            }
            // Count series in database for this category
            successCount += series.countByCategory(categoryId)
        }

        // A cloud failure is logged and adds 0 rather than aborting the film and series work
        // already done.
        successCount += runCatching {
            preloadFullCloudCatalog(force = true)
        }.onFailure { t ->
            Log.w(TAG, "Manual cloud catalog refresh failed", t)
        }.getOrDefault(0)

        successCount
    }

    companion object {
        private const val TAG = "CatalogRepository"
    }
}
