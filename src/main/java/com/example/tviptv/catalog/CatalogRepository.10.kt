package com.example.tviptv.catalog

import androidx.room.withTransaction
import com.example.tviptv.cloud.CloudRailItem
import com.example.tviptv.cloud.IptvCloudApi
import com.example.tviptv.cloud.IptvCloudConfig
import com.example.tviptv.db.CatalogDatabase
import com.example.tviptv.db.CloudCatalogTitleEntity
import com.example.tviptv.db.MovieEntity
import com.example.tviptv.util.MediaCatalogFilter
import com.example.tviptv.util.MediaTitleNormalizer

class CatalogRepository(private val db: CatalogDatabase) {
    private val movies = db.movieDao()
    private val cloudTitles = db.cloudCatalogTitleDao()

    companion object

    private suspend fun preloadOneCloudRail(
        cloud: IptvCloudApi,
        mediaType: String,
        railKey: String,
        expectedCount: Int,
        force: Boolean,
    ): Int {
        // A failed count is treated as an empty cache.
        val cached = runCatching { cloudTitles.countRail(mediaType, railKey) }.getOrDefault(0)
        // Refetch only when forced, when the rail is empty, or when it holds fewer rows than a
        // positive expectedCount. For example, 40 cached with 50 expected refetches, and 40 cached
        // with 0 expected returns 0.
        if (!force && cached > 0 && (expectedCount <= 0 || cached >= expectedCount)) return 0
        val response = runCatching {
            cloud.discoveryRail(
                appKey = IptvCloudConfig.APP_KEY,
                mediaType = mediaType,
                railKey = railKey,
                limit = 120,
            )
        }.getOrNull()
        val items = response?.items.orEmpty()
        // A failed call, a not-ok reply or an empty list returns 0 and leaves the cache untouched.
        if (response == null || !response.ok || items.isEmpty()) return 0
        val now = System.currentTimeMillis()
        // Positions keep the 1-based index from the response, so dropped items leave gaps. Items 1
        // and 3 stored means item 2 was rejected.
        val entities = items.mapIndexedNotNull { index, item ->
            item.toCloudCatalogTitleEntity(
                mediaType = mediaType,
                railKey = railKey,
                position = index + 1,
                now = now,
            )
        }
        if (entities.isEmpty()) return 0
        // This is decided before the transaction opens. When replacement is not allowed, new rows
        // are inserted over the existing ones.
        val allowReplace = canReplaceCachedRows(cached, entities.size)
        // Delete and insert commit together, so a failed insert leaves the old rail in place.
        db.withTransaction {
            if (allowReplace) {
                cloudTitles.deleteRail(mediaType, railKey)
                cloudTitles.insertAll(entities)
            } else {
                cloudTitles.insertAll(entities)
            }
        }
        return entities.size
    }

    private fun CloudRailItem.toCloudCatalogTitleEntity(
        mediaType: String,
        railKey: String,
        position: Int,
        now: Long,
    ): CloudCatalogTitleEntity? {
        // First non-blank of title, original, catalog and provider titles.
        val providerTitle = listOf(title, originalTitle, catalogTitle, this.providerTitle)
            .firstNotNullOfOrNull { it?.trim()?.takeIf(String::isNotBlank) }
            ?: return null
        val parsed = MediaTitleNormalizer.parse(providerTitle)
        val normalized = parsed.cleanTitle.ifBlank { providerTitle }
        if (normalized.isBlank() || MediaTitleNormalizer.isBadDisplayTitle(normalized)) return null
        if (MediaCatalogFilter.shouldSkipTitle(normalized)) return null
        val normalizedKey = MediaTitleNormalizer.normalizedSearchKey(normalized)
        if (normalizedKey.isBlank()) return null
        val safeTmdbId = tmdbId?.takeIf { it > 0L }
        val safeImdbId = imdbId?.trim()?.takeIf { it.isNotBlank() }
        // The fallback key depends on rail position, so the same title at another position gets a
        // different key.
        val canonicalKey = when {
            safeTmdbId != null -> "tmdb:$safeTmdbId"
            safeImdbId != null -> "imdb:$safeImdbId"
            else -> "$railKey:$position:${normalizedKey.hashCode()}"
        }
        return CloudCatalogTitleEntity(
            mediaType = mediaType,
            railKey = railKey,
            canonicalKey = canonicalKey,
            sortOrder = position,
            title = normalized,
            normalizedKey = normalizedKey,
            poster = poster?.trim()?.takeIf { it.isNotBlank() },
            backdrop = backdrop?.trim()?.takeIf { it.isNotBlank() },
            overview = overview?.trim()?.takeIf { it.isNotBlank() },
            year = year ?: parsed.year,
            rating = rating?.takeIf { it > 0.0 },
            tmdbId = safeTmdbId,
            imdbId = safeImdbId,
            updatedAt = now,
        )
    }

    private suspend fun buildMovieDiscoveryIndex(): MovieDiscoveryIndex {
        val safeMovies = movies.listAllForSync()
            .filterNot { MediaCatalogFilter.shouldSkipTitle(it.name) }
        val byTmdb = safeMovies
            .mapNotNull { movie -> movie.tmdbId?.takeIf { it > 0L }?.let { tmdb -> tmdb to movie } }
            .toMap()
        val byTitleYear = mutableMapOf<String, MovieEntity>()
        val byTitle = mutableMapOf<String, MovieEntity>()
        safeMovies.forEach { movie ->
            val key = matchTitleKey(movie.name)
            if (key.isBlank()) return@forEach
            byTitle.putIfAbsent(key, movie)
            // Years outside 1900..2100 are indexed by title only.
            movie.year?.takeIf { it in 1900..2100 }?.let { year ->
                byTitleYear.putIfAbsent("$key#$year", movie)
            }
        }
        return MovieDiscoveryIndex(byTmdb, byTitleYear, byTitle)
    }

}
