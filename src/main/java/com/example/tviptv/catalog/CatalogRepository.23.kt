package com.example.tviptv.catalog

import android.content.Context
import android.util.Log
import androidx.room.withTransaction
import com.example.tviptv.AppPrefs
import com.example.tviptv.db.CatalogDatabase
import com.example.tviptv.db.CatalogMetaDao
import com.example.tviptv.db.CatalogMetaEntity
import com.example.tviptv.db.CatalogType
import com.example.tviptv.db.CategoryEntity
import com.example.tviptv.db.LiveDao
import com.example.tviptv.provider.ContentProviderRepository
import com.example.tviptv.util.MediaCatalogFilter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class CatalogRepository(
    private val context: Context,
    private val provider: ContentProviderRepository,
    private val db: CatalogDatabase,
    private val live: LiveDao,
    private val meta: CatalogMetaDao,
) {
    companion object {
        private const val TAG = "CatalogRepository"
        private const val RECENT_MOVIE_CATEGORIES_KEY = "recent_movie_cats"
        private const val RECENT_SERIES_CATEGORIES_KEY = "recent_series_cats"
        private const val RECENT_LIVE_CATEGORIES_KEY = "recent_live_cats"
        private const val MAX_SEARCH_CATEGORIES = 15
    }

    private val searchIndexMutex = Mutex()

    // Startup, recent, whitelisted and prioritized category ids, positive and distinct, in that order.
    private suspend fun manualRefreshCategoryIds(type: CatalogType): List<Long> {
        val startupIds = when (type) {
            CatalogType.MOVIE -> AppPrefs.csvToCategoryIds(AppPrefs.startupMovieCategoriesFlow(context).first())
            CatalogType.SERIES -> AppPrefs.csvToCategoryIds(AppPrefs.startupSeriesCategoriesFlow(context).first())
            CatalogType.LIVE -> emptyList()
        }
        val recentKey = when (type) {
            CatalogType.MOVIE -> RECENT_MOVIE_CATEGORIES_KEY
            CatalogType.SERIES -> RECENT_SERIES_CATEGORIES_KEY
            CatalogType.LIVE -> RECENT_LIVE_CATEGORIES_KEY
        }
        val whitelist = categoryWhitelist(type)
        val prioritized = prioritizedSearchCategories(type).map { it.categoryId }
        val recent = recentCategoryIds(recentKey)
        // Truncation to 15 happens after de-duplication, so the earlier sources win when the total
        // overflows.
        return (startupIds + recent + whitelist + prioritized)
            .filter { it > 0L }
            .distinct()
            .take(MAX_SEARCH_CATEGORIES)
    }

    suspend fun refreshLiveCategory(categoryId: Long): Unit = withContext(Dispatchers.IO) {
        val categoryName = categoryName(CatalogType.LIVE, categoryId)
        if (MediaCatalogFilter.shouldSkipCategory(categoryName)) return@withContext
        val existingCount = live.listByCategory(categoryId).size
        val raw = provider.liveStreams(categoryId.toString())
        val list = raw.mapNotNull { item -> item.toLiveEntity(categoryId, categoryName) }

        // An empty fetch keeps the cached rows and skips the timestamp update below, so the
        // category still counts as stale.
        if (list.isEmpty()) {
            Log.w(TAG, "refreshLiveCategory returned empty cat=$categoryId; keeping existing cache")
            return@withContext
        }
        val replace = canReplaceCachedRows(existingCount, list.size)
        // Without a replace, new rows are upserted over the cache and rows the provider no longer
        // returns stay.
        if (!replace) {
            Log.w(TAG, "Live category refresh looks partial cat=$categoryId cached=$existingCount received=${list.size}; merging safely")
        }
        // The delete and the chunked upserts share one transaction, so readers never see the
        // category empty, and a failed upsert rolls the delete back.
        db.withTransaction {
            if (replace) {
                live.deleteByCategory(categoryId)
            }
            // Rows are written in chunks, for example 4,500 rows become upserts of 2,000, 2,000
            // and 500.
            list.chunked(2_000).forEach { chunk -> live.upsert(chunk) }
        }
        meta.put(CatalogMetaEntity(catKey(CatalogType.LIVE, categoryId), System.currentTimeMillis().toString()))
    }

    suspend fun refreshMovieCategory(categoryId: Long): Unit = withContext(Dispatchers.IO) {
        // Whitelist check comes first. Live refresh has no such check.
        if (!isCategoryAllowed(CatalogType.MOVIE, categoryId)) return@withContext
        val categoryName = categoryName(CatalogType.MOVIE, categoryId)
        if (MediaCatalogFilter.shouldSkipCategory(categoryName)) return@withContext
        importMovieCategoryLocal(CategoryEntity(CatalogType.MOVIE, categoryId, categoryName.orEmpty()), System.currentTimeMillis(), true)
    }

    suspend fun ensureGlobalSearchReady(type: CatalogType, onProgress: ((Int, Int) -> Unit)? = null): Unit = withContext(Dispatchers.IO) {
        // One mutex covers every catalog type, so index builds never overlap, even across types.
        searchIndexMutex.withLock {
            val existingCount = db.vodDao().countByType(type)
            val catIds = categoryWhitelist(type)
            // An empty whitelist becomes null rather than an empty set.
            val targetCategories = if (catIds.isNotEmpty()) catIds.toSet() else null

            // With 500 or more rows the index counts as usable. It is marked dirty and refreshed
            // without progress callbacks. NonCancellable stops a cancelled caller from leaving the
            // refresh half-done, but the caller still waits while the lock is held.
            if (existingCount >= 500) {
                Log.d(TAG, "Search index ready type=$type count=$existingCount; running background refresh")
                runCatching { db.vodDao().setSearchDirty(type, "1") }
                withContext(kotlinx.coroutines.NonCancellable) {
                    refreshSearchIndexLocked(type, targetCategories, onProgress = null, useMemoryBuffer = true)
                }
                Log.d(TAG, "Search index background refresh complete type=$type")
                return@withContext
            }

            Log.d(TAG, "Search index not ready type=$type count=$existingCount; downloading full catalog")
            refreshSearchIndexLocked(type, targetCategories, onProgress, useMemoryBuffer = false)
            Log.d(TAG, "Search index FULL refresh complete type=$type")
        }
    }

    suspend fun refreshSeriesCategory(categoryId: Long): Unit = withContext(Dispatchers.IO) {
        if (!isCategoryAllowed(CatalogType.SERIES, categoryId)) return@withContext
        val categoryName = categoryName(CatalogType.SERIES, categoryId)
        if (MediaCatalogFilter.shouldSkipCategory(categoryName)) return@withContext
        importSeriesCategoryLocal(CategoryEntity(CatalogType.SERIES, categoryId, categoryName.orEmpty()), System.currentTimeMillis(), true)
    }

}
