package com.example.tviptv.catalog

import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// This part holds the daily warm refresh, which refreshes the categories and then the recent
// live, movie and series categories in the background.
// Members used here that are declared in other parts:
//   suspend fun refreshCategories()
//   suspend fun refreshLiveCategory(categoryId: Long)
//   suspend fun refreshMovieCategory(categoryId: Long)
//   suspend fun refreshSeriesCategory(categoryId: Long)
//   private suspend fun recentCategoryIds(key: String): List<Long>
class CatalogRepository {

    companion object {
        private const val TAG = "CatalogRepository"
    }

    // Refreshes all categories, then up to four recently used categories of each kind.
    // A failure of a single category refresh is only logged.
    suspend fun dailyWarmRefresh(): Unit = withContext(Dispatchers.IO) {
        // Not wrapped in runCatching, so a failure here propagates and skips every per-category
        // refresh below.
        refreshCategories()

        // At most four ids; a shorter list is taken whole, and an empty one refreshes nothing of
        // this kind.
        for (catId in recentCategoryIds("recent_live_cats").take(4)) {
            // runCatching catches any Throwable, so one failing id is logged and the loop moves on
            // to the next.
            runCatching { refreshLiveCategory(catId) }
                .onFailure { Log.w(TAG, "Periodic live category refresh failed cat=$catId", it) }
        }

        for (catId in recentCategoryIds("recent_movie_cats").take(4)) {
            runCatching { refreshMovieCategory(catId) }
                .onFailure { Log.w(TAG, "Periodic movie category refresh failed cat=$catId", it) }
        }

        for (catId in recentCategoryIds("recent_series_cats").take(4)) {
            runCatching { refreshSeriesCategory(catId) }
                .onFailure { Log.w(TAG, "Periodic series category refresh failed cat=$catId", it) }
        }
    }
}
