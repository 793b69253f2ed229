package com.example.tviptv.catalog

import com.example.tviptv.cloud.CloudCatalogIndexItem
import com.example.tviptv.cloud.CloudMediaResolveBatchResult
import com.example.tviptv.cloud.CloudMediaResolveResponse
import com.example.tviptv.db.CatalogType
import com.example.tviptv.db.MovieDao
import com.example.tviptv.db.MovieEntity
import com.example.tviptv.db.SeriesDao
import com.example.tviptv.db.SeriesEntity
import com.example.tviptv.library.ContentType
import com.example.tviptv.util.MediaCatalogFilter
import com.example.tviptv.util.MediaTitleNormalizer
import java.util.Calendar
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class CatalogRepository(
    private val movies: MovieDao,
    private val series: SeriesDao
) {
    companion object

    private suspend fun applyMovieResolvedMetadata(streamId: Long, item: CloudMediaResolveBatchResult): Boolean {
        // Computed from the raw fields, so a rating of 0.0 or a tmdbId of 0 still returns true
        // even though both are stored as null below.
        val hasMetadata = item.tmdbId != null || !item.overview.isNullOrBlank() || !item.poster.isNullOrBlank() || item.rating != null
        val now = System.currentTimeMillis()
        // The row is always written and metaFetchedAt is stamped even when nothing usable came
        // back, so the item counts as fetched either way.
        movies.updateMetadata(
            streamId = streamId,
            title = metadataDisplayTitle(
                listOfNotNull(item.tmdbTitle, item.title, item.providerTitle)
                    .map { it.trim() }.firstOrNull { it.isNotBlank() }.orEmpty()
            ),
            posterUrl = item.poster?.trim()?.takeIf { it.isNotBlank() },
            year = item.year?.takeIf { it in 1900..2100 },
            tmdbId = item.tmdbId?.takeIf { it > 0L },
            plot = item.overview?.trim()?.takeIf { it.isNotBlank() },
            rating = item.rating?.takeIf { it > 0.0 },
            backdrop = item.backdrop?.trim()?.takeIf { it.isNotBlank() },
            metaFetchedAt = now,
            updatedAtMs = now
        )
        return hasMetadata
    }

    private fun CloudCatalogIndexItem.indexYearFromTitleOrField(rawTitle: String): Int? {
        // Years outside 1900 through the current calendar year plus one are ignored and the year
        // is parsed from the title instead.
        val fromField = year?.takeIf { it in 1900..(Calendar.getInstance().get(Calendar.YEAR) + 1) }
        return fromField ?: guessYear(rawTitle)
    }

    private fun CloudCatalogIndexItem.toIndexMovieEntity(
        now: Long,
        categoryNames: Map<Long, String>,
        allowedCategoryIds: Set<Long>
    ): MovieEntity? {
        // Entries with no provider id or category, or whose category is not in allowedCategoryIds,
        // are dropped; an empty allowed set drops every entry.
        val providerId = indexProviderId(CatalogType.MOVIE) ?: return null
        val catId = indexCategoryId() ?: return null
        if (catId !in allowedCategoryIds) return null
        val catName = categoryNames[catId]
        // The first non-blank trimmed name wins, in the order cleanTitle, providerTitle, title,
        // name.
        val providerName = listOfNotNull(cleanTitle, providerTitle, title, name)
            .map { it.trim() }.firstOrNull { it.isNotBlank() }.orEmpty()
        if (providerName.isBlank() || MediaCatalogFilter.shouldSkipTitle(providerName, catName)) return null
        val contentTitle = indexTitle()
        // Both the provider name and the content title must be non-blank and pass the skip filter
        // for the entry to be kept.
        if (contentTitle.isBlank() || MediaCatalogFilter.shouldSkipTitle(contentTitle, catName)) return null
        return MovieEntity(
            streamId = providerId,
            categoryId = catId,
            title = contentTitle,
            providerTitle = providerName,
            normalizedTitle = MediaTitleNormalizer.normalizedSearchKey(contentTitle),
            poster = indexPoster(),
            tmdbId = tmdbId?.takeIf { it > 0L },
            addedAt = indexAddedAtMs(),
            containerExt = indexContainerExt(),
            year = indexYearFromTitleOrField(providerName),
            plot = overview,
            rating = rating,
            backdrop = backdrop,
            // Only marked as fetched when the index entry carried any details.
            metaFetchedAt = if (overview.isNullOrBlank() && rating == null && backdrop.isNullOrBlank()) null else now,
            updatedAt = now
        )
    }

    private fun CloudCatalogIndexItem.toIndexSeriesEntity(
        now: Long,
        categoryNames: Map<Long, String>,
        allowedCategoryIds: Set<Long>
    ): SeriesEntity? {
        val providerId = indexProviderId(CatalogType.SERIES) ?: return null
        val catId = indexCategoryId() ?: return null
        if (catId !in allowedCategoryIds) return null
        val catName = categoryNames[catId]
        val providerName = listOfNotNull(cleanTitle, providerTitle, title, name)
            .map { it.trim() }.firstOrNull { it.isNotBlank() }.orEmpty()
        if (providerName.isBlank() || MediaCatalogFilter.shouldSkipTitle(providerName, catName)) return null
        val contentTitle = indexTitle()
        if (contentTitle.isBlank() || MediaCatalogFilter.shouldSkipTitle(contentTitle, catName)) return null
        // The index added-at time goes into updatedAt, while the local write time goes into
        // localUpdatedAt.
        return SeriesEntity(
            seriesId = providerId,
            categoryId = catId,
            title = contentTitle,
            providerTitle = providerName,
            normalizedTitle = MediaTitleNormalizer.normalizedSearchKey(contentTitle),
            poster = indexPoster(),
            tmdbId = tmdbId?.takeIf { it > 0L },
            updatedAt = indexAddedAtMs(),
            year = indexYearFromTitleOrField(providerName),
            plot = overview,
            rating = rating,
            backdrop = backdrop,
            metaFetchedAt = if (overview.isNullOrBlank() && rating == null && backdrop.isNullOrBlank()) null else now,
            localUpdatedAt = now
        )
    }

    /**
     * Only reports whether movies or series have bad titles; nothing is rewritten here. A failing
     * count query is treated as zero, so errors report that no repair is needed.
     */
    suspend fun repairBadLocalCatalogIfNeeded(): Boolean = withContext(Dispatchers.IO) {
        val moviesNeedRepair = runCatching { movies.countBadTitles() }.getOrDefault(0) > 0
        val seriesNeedRepair = runCatching { series.countBadTitles() }.getOrDefault(0) > 0
        moviesNeedRepair || seriesNeedRepair
    }

    suspend fun pullCloudMetadataIntoLocalDb(type: CatalogType, maxItems: Int = 1500): Int =
        withContext(Dispatchers.IO) { pullCloudMetadataIntoLocalDbWork(type, maxItems) }


    suspend fun enrichMissingMetadataFromCloud(
        type: CatalogType,
        maxItems: Int = 120,
        chunkSize: Int = 20,
        onProgress: ((Int, Int, Int) -> Unit)? = null
    ): Int = withContext(Dispatchers.IO) { enrichMissingMetadataFromCloudWork(type, maxItems, chunkSize, onProgress) }

    suspend fun finalizeProSetupWarmCache(
        onProgress: ((String, Int, Int) -> Unit)? = null
    ): Int = withContext(Dispatchers.IO) { finalizeProSetupWarmCacheWork(onProgress) }

    suspend fun applyResolvedDetailsToLocalDb(
        type: ContentType,
        localId: Long,
        response: CloudMediaResolveResponse
    ): Boolean = withContext(Dispatchers.IO) { applyResolvedDetailsToLocalDbWork(localId, response, type) }

}
