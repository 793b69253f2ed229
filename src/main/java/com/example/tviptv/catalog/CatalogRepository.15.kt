package com.example.tviptv.catalog

import com.example.tviptv.db.CatalogMetaDao
import com.example.tviptv.db.CatalogMetaEntity
import com.example.tviptv.db.CatalogType
import com.example.tviptv.db.CategoryDao
import com.example.tviptv.db.LiveDao
import com.example.tviptv.provider.ContentProviderRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class CatalogRepository(
    private val provider: ContentProviderRepository,
    private val cats: CategoryDao,
    private val live: LiveDao,
    private val meta: CatalogMetaDao,
) {
    /**
     * 48 × 60 × 60 × 1000 = 172,800,000 ms.
     */
    private val TTL_48H = 48L * 60 * 60 * 1000

    // Rebuilds the live channel search index from the provider when it is empty or older than TTL_48H.
    internal suspend fun ensureLiveProviderSearchIndex() {
        val now = System.currentTimeMillis()
        val last = meta.get("live_search_index:last")?.toLongOrNull() ?: 0L
        // Skips only when rows exist and the stamp is at most 48 h old. An empty table always
        // rebuilds, whatever the stamp says.
        if (live.countAll() > 0 && now - last <= TTL_48H) return

        ensureCategoriesLoaded(CatalogType.LIVE)
        val categoryNames = cats.list(CatalogType.LIVE).associate { it.categoryId to it.name }
        val visibleIds = visibleCategoryEntities(CatalogType.LIVE).mapTo(HashSet()) { it.categoryId }

        // Channels in hidden categories are skipped; uncategorized channels are always kept.
        val entities = provider.liveStreamsAll().mapNotNull { item ->
            val categoryId = item.categoryId?.toLongOrNull() ?: 0L
            // An empty visible set filters nothing, so every channel is kept.
            if (categoryId > 0L && visibleIds.isNotEmpty() && categoryId !in visibleIds) {
                null
            } else {
                item.toLiveEntity(categoryId, categoryNames[categoryId])
            }
        }
        // An empty provider result writes nothing and leaves the stamp as it was, so the next call
        // tries again.
        if (entities.isEmpty()) return

        // Writes in batches of 1200. For example, 3000 channels become batches of 1200, 1200 and
        // 600.
        for (chunk in entities.chunked(1200)) {
            live.upsertAll(chunk)
        }
        // The stamp is written only after every chunk is stored, using the start time. If an
        // upsert throws, the stamp is not updated.
        meta.put(CatalogMetaEntity("live_search_index:last", now.toString()))
    }

    private suspend fun importMissingSelectedMediaCategories(type: CatalogType): LocalCatalogBuildResult {
        if (type != CatalogType.MOVIE && type != CatalogType.SERIES) return LocalCatalogBuildResult(type)
        val categories = visibleCategoryEntities(type).ifEmpty { allVisibleCategoryEntities(type) }
        if (categories.isEmpty()) return LocalCatalogBuildResult(type)
        val missing = categories.filter { cat ->
            (meta.get(catKey(type, cat.categoryId))?.toLongOrNull() ?: 0L) <= 0L
        }
        if (missing.isEmpty()) return LocalCatalogBuildResult(type, categories.size, 0, 0)
        val result = importLocalMediaCategories(type, missing, false, null)
        val now = System.currentTimeMillis()
        // Stamped even when the import adds no items.
        meta.put(com.example.tviptv.db.CatalogMetaEntity(localCatalogKey(type), now.toString()))
        return result
    }

    suspend fun rebuildLocalMediaCatalog(
        type: CatalogType,
        forceClear: Boolean = true,
        onProgress: ((loadedCategories: Int, totalCategories: Int, totalItems: Int) -> Unit)? = null,
    ): LocalCatalogBuildResult = withContext(Dispatchers.IO) {
        if (type == CatalogType.LIVE) return@withContext LocalCatalogBuildResult(type, 0, 0, 0)
        invalidate(type)

        val categories = cats.list(type)
        // The provider is queried only when no categories are stored.
        val loadCategories = categories.ifEmpty {
            ensureCategoriesLoaded(type)
            cats.list(type)
        }
        if (loadCategories.isEmpty()) return@withContext LocalCatalogBuildResult(type, 0, 0, 0)

        importLocalMediaCategories(
            type,
            loadCategories,
            false,
            onProgress,
        )
    }

    suspend fun bootstrapLocalMediaCatalogQuick(
        type: CatalogType,
        maxCategories: Int = Int.MAX_VALUE,
        minItems: Int = 0,
        onProgress: ((loadedCategories: Int, totalCategories: Int, totalItems: Int) -> Unit)? = null,
    ): LocalCatalogBuildResult {
        // The whole catalog is rebuilt without clearing; maxCategories and minItems are not used.
        return rebuildLocalMediaCatalog(
            type = type,
            forceClear = false,
            onProgress = onProgress,
        )
    }

}
