package com.example.tviptv.catalog

import android.content.Context
import com.example.tviptv.AppPrefs
import com.example.tviptv.cloud.CloudCatalogIndexCategory
import com.example.tviptv.cloud.CloudCatalogIndexItem
import com.example.tviptv.db.CatalogType
import com.example.tviptv.db.CategoryDao
import com.example.tviptv.db.CategoryEntity
import com.example.tviptv.util.MediaCatalogFilter
import com.example.tviptv.util.MediaTitleNormalizer
import kotlinx.coroutines.flow.first

class CatalogRepository(
    private val context: Context,
    private val cats: CategoryDao
) {

    private suspend fun visibleCategoryEntities(type: CatalogType): List<CategoryEntity> {
        // Unusable names are dropped before whitelisting, so a whitelisted id whose category fails
        // this filter never shows.
        val all = cats.list(type).filter { isUsableProviderCategory(it.name) }
        val whitelist = categoryWhitelist(type)
        if (whitelist.isEmpty()) return all
        val byId = all.associateBy { it.categoryId }
        val filtered = whitelist.mapNotNull { byId[it] }
        // A whitelist that matches no usable category falls back to all of them, so stale ids
        // never leave the list empty. Matches follow whitelist order, not DAO order.
        return filtered.ifEmpty { all }
    }

    private suspend fun isCategoryAllowed(type: CatalogType, categoryId: Long): Boolean {
        // Non-positive ids are rejected even when no whitelist is set.
        if (categoryId <= 0L) return false
        val whitelist = categoryWhitelist(type)
        return whitelist.isEmpty() || whitelist.contains(categoryId)
    }

    private suspend fun categoryWhitelist(type: CatalogType): List<Long> {
        val raw = when (type) {
            CatalogType.MOVIE -> AppPrefs.movieCategoryWhitelistFlow(context).first()
            CatalogType.SERIES -> AppPrefs.seriesCategoryWhitelistFlow(context).first()
            CatalogType.LIVE -> AppPrefs.tvCategoryWhitelistFlow(context).first()
        }
        // For example, " 12, x,0,12" yields [12]. If no entries survive, callers treat the empty
        // list as no filter.
        return raw.split(',').mapNotNull { it.trim().toLongOrNull() }.filter { it > 0L }.distinct()
    }

    private fun isUsableProviderCategory(name: String?): Boolean {
        val clean = name?.trim().orEmpty()
        if (clean.isBlank()) return false
        if (MediaCatalogFilter.isArabicText(clean)) return false
        return !MediaCatalogFilter.isProviderSeparator(clean)
    }

    private suspend fun categoryName(type: CatalogType, categoryId: Long): String? =
        cats.list(type).firstOrNull { it.categoryId == categoryId }?.name

    private fun CloudCatalogIndexCategory.toIndexCategoryEntity(
        type: CatalogType
    ): CategoryEntity? {
        // Falls back to id only when categoryId is null. A present but unparsable categoryId
        // returns null.
        val id = (this.categoryId ?: this.id)
            ?.trim()
            ?.toLongOrNull()
            ?.takeIf { it > 0L }
            ?: return null

        val name = (this.name ?: this.categoryName)
            ?.trim()
            ?.takeIf { it.isNotBlank() }
            ?: return null

        if (MediaCatalogFilter.shouldSkipCategory(name)) {
            return null
        }

        return CategoryEntity(
            type = type,
            categoryId = id,
            name = name
        )
    }

    private fun CloudCatalogIndexItem.indexCategoryId(): Long? {
        return categoryId
            ?.trim()
            ?.toLongOrNull()
            ?.takeIf { it > 0L }
    }

    private fun CloudCatalogIndexItem.indexProviderId(
        type: CatalogType
    ): Long? {
        // LIVE has no typed id and relies on the fallbacks. For a streamKey of "s:42", the
        // fallback yields 42. A key without ':' gives no id.
        return when (type) {
            CatalogType.MOVIE -> streamId
            CatalogType.SERIES -> seriesId
            CatalogType.LIVE -> null
        }
            ?.takeIf { it > 0L }
            ?: providerStreamId
                ?.trim()
                ?.toLongOrNull()
                ?.takeIf { it > 0L }
            ?: streamKey
                ?.substringAfter(':', "")
                ?.trim()
                ?.toLongOrNull()
                ?.takeIf { it > 0L }
    }

    private fun CloudCatalogIndexItem.indexTitle(): String {
        // Blank values fall through as well as nulls, in the order shown.
        val rawTitle = cleanTitle?.trim().orEmpty()
            .ifBlank { providerTitle?.trim().orEmpty() }
            .ifBlank { title?.trim().orEmpty() }
            .ifBlank { this.name?.trim().orEmpty() }

        if (rawTitle.isBlank()) return ""

        val parsed = MediaTitleNormalizer.parse(rawTitle).cleanTitle
        // If normalizing strips everything, the trimmed raw title is kept.
        return parsed.ifBlank { rawTitle }
    }

    private fun CloudCatalogIndexItem.indexPoster(): String? =
        providerPoster
            ?.trim()
            ?.takeIf { it.isNotBlank() }
            ?: cover
                ?.trim()
                ?.takeIf { it.isNotBlank() }
            ?: poster
                ?.trim()
                ?.takeIf { it.isNotBlank() }
            ?: posterUrl
                ?.trim()
                ?.takeIf { it.isNotBlank() }

    private fun CloudCatalogIndexItem.indexContainerExt(): String? =
        containerExt
            ?.trim()
            ?.lowercase()
            ?.takeIf { it.isNotBlank() }
            ?: containerExtension
                ?.trim()
                ?.lowercase()
                ?.takeIf { it.isNotBlank() }

    private fun CloudCatalogIndexItem.indexAddedAtMs(): Long? {
        val raw = addedAt?.takeIf { it > 0L }
            ?: added?.trim()?.toLongOrNull()?.takeIf { it > 0L }

        // Values below 100_000_000_000 are taken as seconds and converted to milliseconds.
        return raw?.let {
            // For example, 1_700_000_000 becomes 1_700_000_000_000.
            if (it < 100_000_000_000L) it * 1000L else it
        }
    }

}
