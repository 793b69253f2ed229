package com.example.tviptv.catalog

import android.content.Context
import android.util.Log
import com.example.tviptv.R
import com.example.tviptv.db.CatalogMetaDao
import com.example.tviptv.db.CatalogMetaEntity
import com.example.tviptv.db.CatalogType
import com.example.tviptv.db.CategoryDao
import com.example.tviptv.db.CategoryEntity
import com.example.tviptv.db.SeriesDao
import com.example.tviptv.db.SeriesEntity
import com.example.tviptv.localization.uiText
import com.example.tviptv.provider.ContentProviderRepository
import com.example.tviptv.util.MediaCatalogFilter

class CatalogRepository(
    private val context: Context,
    private val provider: ContentProviderRepository,
    private val cats: CategoryDao,
    private val series: SeriesDao,
    private val meta: CatalogMetaDao
) {

    private suspend fun importAllSeriesFromProviderJson(
        categories: List<CategoryEntity>,
        allowedCategoryIds: Set<Long>,
        categoryNamesById: Map<Long, String>,
        replaceAll: Boolean,
        now: Long,
        onProgress: ((Int, Int, Int) -> Unit)?
    ): CatalogRepository.LocalCatalogBuildResult? {
        val items = provider.seriesAll()
        if (items.isEmpty() || items.none { it.categoryId?.trim()?.toLongOrNull() != null }) return null
        // Filtering against allowedCategoryIds is disabled.
        val restrictToAllowed = false
        // Old rows are read only so that metadata carries over by seriesId; a replace into an
        // empty table has nothing to carry over.
        val oldById = if (replaceAll && series.countAll() <= 0) emptyMap() else series.listAllForSync().associateBy { it.seriesId }
        val categoryById = categories.associateBy { it.categoryId }.toMutableMap()
        val mappedItems = ArrayList<SeriesEntity>(minOf(items.size, 20_000))
        // Items whose category id is missing, non-numeric, zero or negative are dropped.
        items.forEach { item ->
            val categoryId = item.categoryId
                ?.trim()
                ?.toLongOrNull()
                ?.takeIf { it > 0L }
                ?: return@forEach
            if (restrictToAllowed && categoryId !in allowedCategoryIds) return@forEach
            // Name priority: supplied names, then an existing category, then a localized fallback
            // built from the id.
            val name = categoryNamesById[categoryId]
                ?: categoryById[categoryId]?.name
                ?: uiText(context, R.string.runtime_series_value, categoryId)
            if (categoryId !in categoryById) {
                categoryById[categoryId] = CategoryEntity(CatalogType.SERIES, categoryId, name, now)
            }
            toSeriesEntity(item, categoryId, now, name)?.let { item ->
                mappedItems += item.withPreservedMetadata(oldById[item.seriesId])
            }
        }
        // Returns before any write, so when nothing maps the stored categories and series stay
        // unchanged.
        if (mappedItems.isEmpty()) return null
        // Categories rejected by the name filter are not stored, but their series still are.
        val reachableCategories = categoryById.values.filterNot { MediaCatalogFilter.shouldSkipCategory(it.name) }
        if (reachableCategories.isNotEmpty()) cats.upsertAll(reachableCategories)
        // The wipe follows the empty check above, so a failed mapping never leaves the table
        // cleared.
        if (replaceAll) series.clearAll()
        // Writes go in batches of 1,200, so 2,500 items take three upserts.
        mappedItems.chunked(1_200).forEach { series.upsertAll(it) }
        val importedCategoryIds = mappedItems.map { it.categoryId }.distinct()
        if (replaceAll && importedCategoryIds.isNotEmpty()) series.clearExceptCategories(importedCategoryIds)
        importedCategoryIds.forEach { categoryId ->
            meta.put(CatalogMetaEntity(catKey(CatalogType.SERIES, categoryId), now.toString()))
        }
        // Reports completion in one call, with done equal to total.
        onProgress?.invoke(importedCategoryIds.size, importedCategoryIds.size, mappedItems.size)
        Log.i("CatalogRepository", "Imported full provider Series JSON categories=${importedCategoryIds.size} items=${mappedItems.size}")
        return LocalCatalogBuildResult(CatalogType.SERIES, importedCategoryIds.size, mappedItems.size, 0)
    }

}
