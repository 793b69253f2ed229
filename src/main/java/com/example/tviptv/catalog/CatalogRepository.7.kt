package com.example.tviptv.catalog

import com.example.tviptv.db.CatalogType
import com.example.tviptv.db.MovieDao
import com.example.tviptv.db.SeriesDao
import com.example.tviptv.library.LibraryItem
import com.example.tviptv.util.MediaCatalogFilter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class CatalogRepository(
    private val movies: MovieDao,
    private val series: SeriesDao,
) {
    suspend fun seriesLiteByIds(ids: List<Long>): Map<Long, Pair<String, String>> {
        // An empty id list returns at once without calling the DAO.
        if (ids.isEmpty()) return emptyMap()
        // If the DAO returns a series id twice, associate keeps the last row's name and poster.
        return series.liteByIds(ids).associate { it.seriesId to (it.name to it.posterUrl) }
    }

    suspend fun localMovieItemById(streamId: Long): LibraryItem? = withContext(Dispatchers.IO) {
        // A title rejected by shouldSkipTitle yields null, the same as a missing row.
        movies.byId(streamId)
            ?.takeUnless { MediaCatalogFilter.shouldSkipTitle(it.name) }
            ?.let { toMovieLibraryItem(it) }
    }

    suspend fun localSeriesItemById(seriesId: Long): LibraryItem? = withContext(Dispatchers.IO) {
        series.byId(seriesId)
            ?.takeUnless { MediaCatalogFilter.shouldSkipTitle(it.name) }
            ?.let { toSeriesLibraryItem(it) }
    }

    suspend fun countLocalMedia(type: CatalogType): Int = withContext(Dispatchers.IO) {
        countLocalMediaWork(type)
    }

    suspend fun ensureNetflixLocalReady(type: CatalogType): Int = withContext(Dispatchers.IO) {
        ensureNetflixLocalReadyWork(type)
    }

    /**
     * Keys are the first element of each rail pair; blank keys are dropped.
     */
    fun allowedCloudMovieRailKeys(): List<String> =
        com.example.tviptv.cloud.CloudRailRepository.movieRails
            .map { it.first }
            .filter { it.isNotBlank() }

    fun allowedCloudSeriesRailKeys(): List<String> =
        com.example.tviptv.cloud.CloudRailRepository.seriesRails
            .map { it.first }
            .filter { it.isNotBlank() }

    suspend fun syncDiscoveryRailsIfNeeded(force: Boolean = false): Int =
        preloadFullCloudCatalog(force)
}
