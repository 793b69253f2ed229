/*
 * Pulls one catalog type's categories from the provider, upserts the usable ones, and records the
 * refresh start time only when that succeeds.
 */
package com.example.tviptv.catalog

import android.util.Log
import com.example.tviptv.db.CatalogMetaEntity
import com.example.tviptv.db.CatalogType
import com.example.tviptv.util.MediaCatalogFilter

internal suspend fun CatalogRepository.refreshCategoriesOn(type: CatalogType) {
    val startedAt = System.currentTimeMillis()
    runCatching {
        val remote = when (type) {
            CatalogType.LIVE -> provider.liveCategories()
            CatalogType.MOVIE -> provider.vodCategories()
            CatalogType.SERIES -> provider.seriesCategories()
        }
        val entities = remote.mapNotNull { it.toEntity(type) }
            .filterNot { MediaCatalogFilter.shouldSkipCategory(it.name) }
        // Both returns exit the whole function because runCatching is inline, so an empty or
        // failed fetch keeps the old rows and writes no timestamp.
        if (entities.isEmpty()) {
            Log.w("CatalogRepository", "refreshCategories returned empty type=$type; keeping existing cache")
            return
        }
        cats.upsertAll(entities)
    }.onFailure {
        Log.w("CatalogRepository", "refreshCategories failed type=$type", it)
        return
    }
    // A failed meta write is only logged.
    runCatching { meta.put(CatalogMetaEntity(categoryRefreshKey(type), startedAt.toString())) }
        .onFailure { Log.w("CatalogRepository", "refreshCategories failed type=$type", it) }
}
