package com.example.tviptv.catalog

import android.util.Log
import com.example.tviptv.cloud.IptvCloudConfig
import com.example.tviptv.db.CatalogMetaDao
import com.example.tviptv.db.CatalogMetaEntity
import com.example.tviptv.db.CatalogType
import com.example.tviptv.db.CategoryDao
import com.example.tviptv.provider.ContentProviderRepository
import com.example.tviptv.util.MediaCatalogFilter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class CatalogRepository(
    private val provider: ContentProviderRepository,
    private val cats: CategoryDao,
    private val meta: CatalogMetaDao,
) {
    companion object

    private suspend fun refreshLiveCategoriesOnly(): Result<Unit> =
        withContext(Dispatchers.IO) {
            // Taken before the fetch, so the stored time marks when this refresh started.
            val now = System.currentTimeMillis()
            runCatching {
                val upserts = provider.liveCategories().mapNotNull { it.toEntity(CatalogType.LIVE) }
                    .filter { !MediaCatalogFilter.shouldSkipCategory(it.name) }
                // An empty list, including one where every category was filtered out, leaves the
                // cached categories untouched and records no refresh time.
                if (upserts.isEmpty()) {
                    Log.w("CatalogRepository", "refreshLiveCategoriesOnly returned empty; keeping existing cache")
                    return@runCatching
                }
                cats.upsertAll(upserts)
                // Written only after the upsert, so a failed fetch or write never marks the cache
                // as fresh.
                meta.put(CatalogMetaEntity("last_live_cats_refresh", now.toString()))
            }.onFailure { Log.w("CatalogRepository", "refreshLiveCategoriesOnly failed", it) }
        }

    // The cloud index refresh never runs; the result is always false.
    private suspend fun refreshCloudCatalogIndexIfNeeded(type: CatalogType, force: Boolean = false): Boolean {
        if (!IptvCloudConfig.ENABLED) return false
        return false
    }

    suspend fun refreshCategories() {
        withContext(Dispatchers.IO) {
            refreshCategories(CatalogType.LIVE)
            refreshCategories(CatalogType.MOVIE)
            refreshCategories(CatalogType.SERIES)
            // Recorded only once all three type refreshes have returned, one after another.
            meta.put(CatalogMetaEntity("last_cats_refresh", System.currentTimeMillis().toString()))
        }
    }

    suspend fun refreshCategories(type: CatalogType) {
        withContext(Dispatchers.IO) {
            refreshCategoriesOn(type)
        }
    }
}
