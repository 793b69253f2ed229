package com.example.tviptv.catalog

import com.example.tviptv.db.CloudCatalogTitleEntity
import com.example.tviptv.db.DiscoveryRailDao
import com.example.tviptv.db.MovieDao
import com.example.tviptv.db.MovieEntity
import com.example.tviptv.db.SeriesDao
import com.example.tviptv.db.SeriesEntity
import com.example.tviptv.library.ContentType
import com.example.tviptv.library.LibraryItem
import com.example.tviptv.tmdb.TmdbResult
import com.example.tviptv.util.DisplayTextUtil
import com.example.tviptv.util.MediaCatalogFilter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class CatalogRepository(
    private val movies: MovieDao,
    private val series: SeriesDao,
    private val discoveryRails: DiscoveryRailDao
) {
    suspend fun seriesFastRailPreview(railKey: String, limit: Int): List<LibraryItem> = withContext(Dispatchers.IO) {
        // Skipped titles are removed before the emptiness check, so a cached rail whose titles are
        // all skipped also falls through to the local query.
        val rail = discoveryRails.seriesRail(railKey, limit)
            .filterNot { MediaCatalogFilter.shouldSkipTitle(it.name) }
            .map { it.toSeriesLibraryItem() }
        if (rail.isNotEmpty()) return@withContext rail
        // No discovery rail cached yet: fall back to a local query matching the rail
        when (railKey.lowercase()) {
            "popular" -> series.recentAllLimit(limit)
            "airing_today" -> series.newestYearLimit(limit)
            "on_the_air" -> series.newestYearLimit(limit)
            "top_rated" -> series.newestYearLimit(limit)
            "trending" -> series.updatedAllLimit(limit)
            else -> series.recentAllLimit(limit)
        }.filterNot { MediaCatalogFilter.shouldSkipTitle(it.name) }
            .map { it.toSeriesLibraryItem() }
    }

    suspend fun moviesRailItemsInstant(railKey: String, limit: Int = 500): List<LibraryItem> =
        withContext(Dispatchers.IO) {
            loadMoviesRailInstant(limit, this@CatalogRepository, railKey)
        }

    suspend fun seriesRailItemsInstant(railKey: String, limit: Int = 500): List<LibraryItem> =
        withContext(Dispatchers.IO) {
            loadSeriesRailInstant(limit, this@CatalogRepository, railKey)
        }

    private fun MovieEntity.toMovieLibraryItem() = LibraryItem(
        id = "MOVIE:$streamId",
        type = ContentType.MOVIE,
        streamId = streamId,
        title = DisplayTextUtil.titleWithYear(name, year),
        coverUrl = posterUrl,
        tmdbId = tmdbId?.toInt(),
        releaseYear = year,
        rating = rating,
        plot = overview,
        addedAt = addedAt ?: System.currentTimeMillis(),
        containerExt = containerExt,
        metadataUpdatedAt = metadataUpdatedAt
    )

    private fun SeriesEntity.toSeriesLibraryItem() = LibraryItem(
        id = "SERIES:$seriesId",
        type = ContentType.SERIES,
        streamId = seriesId,
        title = DisplayTextUtil.titleWithYear(name, year),
        coverUrl = posterUrl,
        tmdbId = tmdbId?.toInt(),
        releaseYear = year,
        rating = rating,
        plot = overview,
        addedAt = addedAt ?: System.currentTimeMillis(),
        metadataUpdatedAt = metadataUpdatedAt
    )

    /**
     * Prefers the trimmed provider title and falls back to name plus year when it is null or
     * blank.
     */
    private fun MovieEntity.toMovieProviderVariantItem() = LibraryItem(
        id = "MOVIE:$streamId",
        type = ContentType.MOVIE,
        streamId = streamId,
        title = providerTitle?.trim()?.takeIf { it.isNotBlank() } ?: DisplayTextUtil.titleWithYear(name, year),
        coverUrl = posterUrl,
        tmdbId = tmdbId?.toInt(),
        releaseYear = year,
        rating = rating,
        plot = overview,
        addedAt = addedAt ?: System.currentTimeMillis(),
        containerExt = containerExt,
        metadataUpdatedAt = metadataUpdatedAt
    )

    private fun SeriesEntity.toSeriesProviderVariantItem() = LibraryItem(
        id = "SERIES:$seriesId",
        type = ContentType.SERIES,
        streamId = seriesId,
        title = providerTitle?.trim()?.takeIf { it.isNotBlank() } ?: DisplayTextUtil.titleWithYear(name, year),
        coverUrl = posterUrl,
        tmdbId = tmdbId?.toInt(),
        releaseYear = year,
        rating = rating,
        plot = overview,
        addedAt = addedAt ?: System.currentTimeMillis(),
        metadataUpdatedAt = metadataUpdatedAt
    )

    /**
     * Only an exact "series" media type maps to a series. Any other value, including other casing,
     * becomes a movie.
     */
    private fun CloudCatalogTitleEntity.toCloudLibraryItem(): LibraryItem {
        val type = if (mediaType == "series") ContentType.SERIES else ContentType.MOVIE
        val stableId = stableCloudLongId(mediaType, railKey, cloudId)
        return LibraryItem(
            id = "${if (mediaType == "series") "CLOUD_SERIES" else "CLOUD_MOVIE"}:$stableId",
            type = type,
            streamId = stableId,
            title = DisplayTextUtil.titleWithYear(title, year),
            coverUrl = posterUrl,
            tmdbId = tmdbId?.toInt(),
            releaseYear = year,
            rating = rating,
            plot = overview,
            addedAt = updatedAt
        )
    }

    /**
     * Hashes the media type, rail key and cloud id together, so the same cloudId in two rails gets
     * two different ids. abs() and coerceAtLeast(1) keep the result positive, e.g. a hash of -42
     * gives 42 and a hash of 0 gives 1.
     */
    private fun stableCloudLongId(mediaType: String, railKey: String, cloudId: String): Long {
        val hash = "$mediaType|$railKey|$cloudId".hashCode().toLong()
        return if (hash == Long.MIN_VALUE) 1L else kotlin.math.abs(hash).coerceAtLeast(1L)
    }

    private fun tmdbPosterUrl(path: String?): String? {
        val p = path.orEmpty().trim()
        if (p.isBlank()) return null
        return if (p.startsWith("http://", true) || p.startsWith("https://", true)) p
        else "https://image.tmdb.org/t/p/w342$p"
    }

    suspend fun resolveMoviesFromTmdb(results: List<TmdbResult>, limit: Int = 24): List<LibraryItem> {
        // An empty result list or a non-positive limit returns without switching dispatcher.
        if (results.isEmpty() || limit <= 0) return emptyList()
        return withContext(Dispatchers.IO) {
            loadMoviesFromTmdb(limit, results, this@CatalogRepository)
        }
    }

    suspend fun resolveSeriesFromTmdb(results: List<TmdbResult>, limit: Int = 24): List<LibraryItem> {
        if (results.isEmpty()) return emptyList()
        return withContext(Dispatchers.IO) {
            loadSeriesFromTmdb(limit, results, this@CatalogRepository)
        }
    }

    suspend fun movieLiteByIds(ids: List<Long>): Map<Long, Pair<String, String>> {
        // If ids repeat or rows share a streamId, associate keeps the last row for that key.
        if (ids.isEmpty()) return emptyMap()
        return movies.liteByIds(ids).associate { it.streamId to (it.name to it.posterUrl) }
    }

}
