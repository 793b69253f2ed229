package com.example.tviptv.catalog

import android.app.Application
import com.example.tviptv.cloud.CloudMediaResolveBatchResult
import com.example.tviptv.db.AppDatabase
import com.example.tviptv.db.CatalogType
import com.example.tviptv.db.MovieEntity
import com.example.tviptv.db.SeriesEntity
import com.example.tviptv.util.MediaCatalogFilter
import com.example.tviptv.util.MediaTitleNormalizer

class CatalogRepository(private val app: Application) {
    private val db = AppDatabase.get(app)
    private val series = db.seriesDao()
    private val meta = db.catalogMetaDao()

    private suspend fun applySeriesResolvedMetadata(
        seriesId: Long,
        item: CloudMediaResolveBatchResult
    ): Boolean {
        // Only TMDB id, overview, poster and rating count as found metadata; title, year and
        // backdrop alone do not.
        val hasMetadata = item.tmdbId != null ||
            !item.overview.isNullOrBlank() ||
            !item.poster.isNullOrBlank() ||
            item.rating != null
        val now = System.currentTimeMillis()
        // Falls back from the TMDB title to the title, then to the provider title, skipping values
        // that are blank after trimming. A rejected title ends up null.
        val title = item.tmdbTitle?.trim().orEmpty()
            .ifBlank { item.title?.trim().orEmpty() }
            .ifBlank { item.providerTitle?.trim().orEmpty() }
            .let(::metadataDisplayTitle)
        // The row is written even when nothing was found, so both timestamps always advance. Blank
        // text, years outside 1900..2100 and non-positive ids or ratings are stored as null.
        series.updateMetadata(
            id = seriesId,
            title = title,
            poster = item.poster?.trim()?.takeIf { it.isNotBlank() },
            year = item.year?.takeIf { it in 1900..2100 },
            tmdbId = item.tmdbId?.takeIf { it > 0L },
            overview = item.overview?.trim()?.takeIf { it.isNotBlank() },
            rating = item.rating?.takeIf { it > 0.0 },
            backdrop = item.backdrop?.trim()?.takeIf { it.isNotBlank() },
            overviewUpdatedAt = now,
            updatedAt = now
        )
        return hasMetadata
    }

    /**
     * A missing key gives an empty list. Non-numeric and non-positive entries are dropped, and
     * duplicates keep their first position.
     */
    private suspend fun recentCategoryIds(key: String): List<Long> =
        meta.get(key)
            .orEmpty()
            .split(",")
            .mapNotNull { it.trim().toLongOrNull() }
            .filter { it > 0L }
            .distinct()

    private fun metadataLookupTitle(value: String): String {
        // Splits run-together words, so "TheOffice" becomes "The Office" and "HBOShow" becomes
        // "HBO Show".
        val parsed = MediaTitleNormalizer.parse(value).cleanTitle
            .ifBlank { value }
            .replace(Regex("(?<=[a-z0-9])(?=[A-Z])"), " ")
            .replace(Regex("(?<=[A-Z])(?=[A-Z][a-z])"), " ")
            .replace(Regex("\\s+"), " ")
            .trim()
        // An empty result marks a title that must not be used.
        return if (MediaTitleNormalizer.isBadDisplayTitle(parsed) || MediaCatalogFilter.shouldSkipTitle(parsed)) "" else parsed
    }

    private fun metadataDisplayTitle(value: String): String? =
        metadataLookupTitle(value).takeIf { it.isNotBlank() }

    private fun localCatalogKey(type: CatalogType) = "local_catalog:${type.name}:last"

    private fun fastIndexKey(type: CatalogType) = "fast_cloud_index:${type.name}:last"

    private fun catKey(type: CatalogType, categoryId: Long) =
        "cat_refresh:${type.name}:$categoryId"

    private fun categoryRefreshKey(type: CatalogType) =
        "category_refresh:${type.name}"

    // Cached rows are only replaced when the new set holds at least half as many rows.
    private fun canReplaceCachedRows(cachedCount: Int, incomingCount: Int): Boolean =
        incomingCount > 0 && (cachedCount <= 0 || incomingCount * 2L >= cachedCount)

    companion object

    data class LocalCatalogBuildResult(
        val type: CatalogType,
        val categories: Int = 0,
        val items: Int = 0,
        val failedCategories: Int = 0
    )

    private data class MovieDiscoveryIndex(
        val byTmdb: Map<Long, MovieEntity>,
        val byTitleYear: Map<String, MovieEntity>,
        val byTitle: Map<String, MovieEntity>
    )

    private data class SeriesDiscoveryIndex(
        val byTmdb: Map<Long, SeriesEntity>,
        val byTitleYear: Map<String, SeriesEntity>,
        val byTitle: Map<String, SeriesEntity>
    )
}
