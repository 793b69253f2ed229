package com.example.tviptv.catalog

import android.content.Context
import com.example.tviptv.cloud.CloudRailItem
import com.example.tviptv.db.AppDatabase
import com.example.tviptv.db.DiscoveryRailEntity
import com.example.tviptv.db.MovieEntity
import com.example.tviptv.db.SeriesEntity
import com.example.tviptv.util.MediaCatalogFilter
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

class CatalogRepository(
    private val appContext: Context,
    db: AppDatabase,
    ioDispatcher: CoroutineDispatcher = Dispatchers.IO,
) {
    internal val movies = db.movieDao()
    internal val series = db.seriesDao()
    internal val discoveryRails = db.discoveryRailDao()

    private suspend fun buildSeriesDiscoveryIndex(): SeriesDiscoveryIndex {
        // Skipped titles are left out of every index, so they never match.
        val rows = series.listAllForSync()
            .filter { !MediaCatalogFilter.shouldSkipTitle(it.name) }
        // toMap keeps the last row for a repeated TMDB id, while the title maps below keep the
        // first.
        val byTmdb = rows
            .mapNotNull { s -> s.tmdbId?.takeIf { it > 0L }?.let { it to s } }
            .toMap()
        val byTitleYear = LinkedHashMap<String, SeriesEntity>()
        val byTitle = LinkedHashMap<String, SeriesEntity>()
        for (s in rows) {
            val key = matchTitleKey(s.name)
            if (key.isBlank()) continue
            if (!byTitle.containsKey(key)) byTitle[key] = s
            val y = s.year
            // The year range matches the one used at lookup, so "key#year" keys agree. Rows
            // outside it are found by title only.
            if (y != null && y in 1900..2100) {
                byTitleYear.putIfAbsent("$key#$y", s)
            }
        }
        return SeriesDiscoveryIndex(byTmdb, byTitleYear, byTitle)
    }

    /**
     * Rebuild una lista discovery di film locali rispettando l'ordine degli item cloud.
     */
    private suspend fun syncMovieDiscoveryRail(
        railKey: String,
        items: List<CloudRailItem>,
        index: MovieDiscoveryIndex,
    ): Int {
        val now = System.currentTimeMillis()
        val rows = ArrayList<DiscoveryRailEntity>()
        var position = 0
        for (item in items) {
            val match = matchMovieDiscoveryItem(item, index) ?: continue
            // Position advances only on a match, so positions run 1..n in cloud order without
            // gaps. For example, three items where the second is unmatched get positions 1 and 2.
            position++
            rows.add(
                DiscoveryRailEntity(
                    mediaType = "movie",
                    railKey = railKey,
                    mediaId = match.streamId,
                    position = position,
                    tmdbId = item.tmdbId?.takeIf { it > 0L },
                    updatedAt = now,
                )
            )
            applyMovieDiscoveryMetadata(match, item, now)
        }
        // The rail is cleared even when nothing matched, so a cloud list with no local matches
        // empties it, and the upsert holds only this sync's rows.
        discoveryRails.clearRail("movie", railKey)
        if (rows.isNotEmpty()) discoveryRails.upsertAll(rows)
        return rows.size
    }

    private suspend fun syncSeriesDiscoveryRail(
        railKey: String,
        items: List<CloudRailItem>,
        index: SeriesDiscoveryIndex,
    ): Int {
        val now = System.currentTimeMillis()
        val rows = ArrayList<DiscoveryRailEntity>()
        var position = 0
        for (item in items) {
            val match = matchSeriesDiscoveryItem(item, index) ?: continue
            position++
            rows.add(
                DiscoveryRailEntity(
                    mediaType = "series",
                    railKey = railKey,
                    mediaId = match.seriesId,
                    position = position,
                    tmdbId = item.tmdbId?.takeIf { it > 0L },
                    updatedAt = now,
                )
            )
            applySeriesDiscoveryMetadata(match, item, now)
        }
        discoveryRails.clearRail("series", railKey)
        if (rows.isNotEmpty()) discoveryRails.upsertAll(rows)
        return rows.size
    }

    private suspend fun matchMovieDiscoveryItem(
        item: CloudRailItem,
        index: MovieDiscoveryIndex,
    ): MovieEntity? {
        // Lookups go from most to least specific: TMDB id, then title plus year, then bare title,
        // and finally full-text search.
        item.tmdbId?.takeIf { it > 0L }?.let { tmdb ->
            index.byTmdb[tmdb]?.let { return it }
        }
        for (title in discoveryTitles(item)) {
            val key = matchTitleKey(title)
            if (key.isBlank()) continue
            val y = item.year?.takeIf { it in 1900..2100 }
            if (y != null) {
                index.byTitleYear["$key#$y"]?.let { return it }
            }
            index.byTitle[key]?.let { return it }
        }
        // Fall back to full-text search on each candidate title.
        for (title in discoveryTitles(item)) {
            val fts = ftsQuery(title)
            if (fts.isBlank()) continue
            movies.findFirstByFts(fts)?.let { return it }
        }
        return null
    }
}
