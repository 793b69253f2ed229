package com.example.tviptv.catalog

import com.example.tviptv.db.CatalogType
import com.example.tviptv.db.CloudCatalogTitleEntity
import com.example.tviptv.db.LiveDao
import com.example.tviptv.db.MovieDao
import com.example.tviptv.db.MovieEntity
import com.example.tviptv.db.SeriesDao
import com.example.tviptv.db.SeriesEntity
import com.example.tviptv.library.ContentType
import com.example.tviptv.library.LibraryItem
import com.example.tviptv.util.MediaCatalogFilter
import com.example.tviptv.util.MediaTitleNormalizer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class CatalogRepository(
    private val movies: MovieDao,
    private val series: SeriesDao,
    private val live: LiveDao,
) {
    // Match order: TMDB id, then title + year, then title alone, then full-text search.
    private suspend fun matchMovieCloudTitle(
        row: CloudCatalogTitleEntity,
        index: MovieDiscoveryIndex,
    ): MovieEntity? {
        // A tmdbId of zero or below counts as absent.
        val tmdb = row.tmdbId?.takeIf { it > 0 }
        if (tmdb != null) index.byTmdb[tmdb]?.let { return it }

        // linkedSetOf drops the second key when it equals normalizedTitle and keeps their order.
        // Blank keys are filtered out so an empty title never hits the indexes.
        val keys =
            linkedSetOf(row.normalizedTitle, matchTitleKey(row.title))
                .filter { it.isNotBlank() }

        // Each key is tried fully, first with its year and then alone, before the next key is
        // tried.
        for (key in keys) {
            // A year outside 1900..2100 skips the title+year lookup but still allows a title-only
            // match.
            row.year?.let { year ->
                if (year in 1900..2100) {
                    // Index keys take the form "<key>#<year>", e.g. "key#1999".
                    index.byTitleYear["$key#$year"]?.let { return it }
                }
            }
            index.byTitle[key]?.let { return it }
        }

        val fts = ftsQuery(row.title)
        // A blank FTS query returns null without querying the DAO.
        if (fts.isBlank()) return null
        return movies.findFirstByFts(fts)
    }

    /**
     * Same rules as matchMovieCloudTitle, against the series index and DAO.
     */
    private suspend fun matchSeriesCloudTitle(
        row: CloudCatalogTitleEntity,
        index: SeriesDiscoveryIndex,
    ): SeriesEntity? {
        val tmdb = row.tmdbId?.takeIf { it > 0 }
        if (tmdb != null) index.byTmdb[tmdb]?.let { return it }

        val keys =
            linkedSetOf(row.normalizedTitle, matchTitleKey(row.title))
                .filter { it.isNotBlank() }

        for (key in keys) {
            row.year?.let { year ->
                if (year in 1900..2100) {
                    index.byTitleYear["$key#$year"]?.let { return it }
                }
            }
            index.byTitle[key]?.let { return it }
        }

        val fts = ftsQuery(row.title)
        if (fts.isBlank()) return null
        return series.findFirstByFts(fts)
    }

    private suspend fun applyMovieCloudTitleMetadata(
        match: MovieEntity,
        row: CloudCatalogTitleEntity,
        now: Long,
    ) {
        movies.updateMetadata(
            streamId = match.streamId,
            name = row.title.takeIf { it.isNotBlank() && !MediaTitleNormalizer.isBadDisplayTitle(it) },
            poster = row.posterUrl,
            year = row.year?.takeIf { it in 1900..2100 } ?: match.year,
            tmdbId = row.tmdbId?.takeIf { it > 0L },
            plot = row.overview,
            rating = row.rating?.takeIf { it > 0.0 },
            backdrop = row.backdropUrl,
            updatedAt = now,
            expiresAt = now,
        )
    }

    private suspend fun applySeriesCloudTitleMetadata(
        match: SeriesEntity,
        row: CloudCatalogTitleEntity,
        now: Long,
    ) {
        series.updateMetadata(
            seriesId = match.seriesId,
            name = row.title.takeIf { it.isNotBlank() && !MediaTitleNormalizer.isBadDisplayTitle(it) },
            cover = row.posterUrl,
            year = row.year?.takeIf { it in 1900..2100 } ?: match.year,
            tmdbId = row.tmdbId?.takeIf { it > 0L },
            plot = row.overview,
            rating = row.rating?.takeIf { it > 0.0 },
            backdrop = row.backdropUrl,
            updatedAt = now,
            expiresAt = now,
        )
    }

    suspend fun liveChannels(categoryId: Long): List<LibraryItem> {
        suspend fun load() =
            live.listByCategory(categoryId)
                .filter { !MediaCatalogFilter.shouldSkipLiveTitle(it.name) }
                .map { e ->
                    LibraryItem(
                        key = "LIVE:${e.streamId}",
                        type = ContentType.LIVE,
                        id = e.streamId,
                        title = e.name,
                        imageUrl = e.logoUrl,
                    )
                }

        // The refresh runs only when the filtered list is empty. That includes the case where
        // every channel was filtered out. There is at most one retry.
        var out = load()
        if (out.isEmpty()) {
            ensureCategoryFresh(CatalogType.LIVE, categoryId)
            out = load()
        }
        return out
    }

    suspend fun liveChannelById(streamId: Long): LibraryItem? {
        // Unlike liveChannels, this refreshes before every lookup.
        ensureCategoryFresh(CatalogType.LIVE, 0)
        return withContext(Dispatchers.IO) {
            live.getById(streamId)?.let { e ->
                LibraryItem(
                    key = "LIVE:${e.streamId}",
                    type = ContentType.LIVE,
                    id = e.streamId,
                    title = e.name,
                    imageUrl = e.logoUrl,
                )
            }
        }
    }

    suspend fun liveLiteByIds(ids: List<Long>): Map<Long, Pair<String, String?>> =
        withContext(Dispatchers.IO) {
            // An empty id list returns before any DAO call.
            if (ids.isEmpty()) return@withContext emptyMap()
            // If a streamId appears twice in the result, associate keeps the last entry.
            live.getByIds(ids.distinct()).associate { ch -> ch.streamId to (ch.name to ch.logoUrl) }
        }

    suspend fun searchProviderCatalog(
        type: CatalogType,
        query: String,
        limit: Int = 120,
    ): List<LibraryItem> =
        withContext(Dispatchers.IO) {
            val q = query.trim()
            // A whitespace-only query returns an empty list without a search.
            if (q.isEmpty()) return@withContext emptyList()
            when (type) {
                CatalogType.MOVIE ->
                    movies.searchByTitle(q, limit).map { m ->
                        LibraryItem(
                            key = "MOVIE:${m.streamId}",
                            type = ContentType.MOVIE,
                            id = m.streamId,
                            title = m.name,
                            imageUrl = m.poster,
                        )
                    }
                CatalogType.SERIES ->
                    series.searchByTitle(q, limit).map { s ->
                        LibraryItem(
                            key = "SERIES:${s.seriesId}",
                            type = ContentType.SERIES,
                            id = s.seriesId,
                            title = s.name,
                            imageUrl = s.cover,
                        )
                    }
                CatalogType.LIVE ->
                    live.searchByName(q, limit).map { ch ->
                        LibraryItem(
                            key = "LIVE:${ch.streamId}",
                            type = ContentType.LIVE,
                            id = ch.streamId,
                            title = ch.name,
                            imageUrl = ch.logoUrl,
                        )
                    }
            }
        }
}
