package com.example.tviptv.catalog

import android.util.Log
import androidx.room.withTransaction
import com.example.tviptv.cloud.CloudCatalogItem
import com.example.tviptv.db.CatalogDatabase
import com.example.tviptv.db.CatalogMetaEntity
import com.example.tviptv.db.CatalogType
import com.example.tviptv.db.CategoryEntity
import com.example.tviptv.db.MovieEntity
import com.example.tviptv.db.SeriesEntity
import com.example.tviptv.provider.ContentProviderRepository
import com.example.tviptv.util.MediaTitleNormalizer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class CatalogRepository(
    private val provider: ContentProviderRepository,
    private val db: CatalogDatabase,
) {

    private val movies = db.movieDao()
    private val series = db.seriesDao()
    private val meta = db.catalogMetaDao()

    private suspend fun importMovieCategoryLocal(cat: CategoryEntity, now: Long, clearBefore: Boolean): Int {
        // Snapshot taken before fetching and keyed by streamId; if ids repeat, the last row wins.
        val oldMovies = movies.listByCategorySnapshot(cat.categoryId).associateBy { it.streamId }
        val streams = provider.vodStreams(cat.categoryId.toString())
            .mapNotNull { it.toMovieEntity(cat.categoryId, now, cat.name)?.let { movie -> movie.withPreservedMetadata(oldMovies[movie.streamId]) } }
        // An empty result, including one where every stream failed conversion, leaves the cache
        // untouched and writes no meta timestamp, so the category keeps its previous refresh time.
        if (streams.isEmpty()) {
            Log.w("CatalogRepository", "Movie category refresh returned empty cat=${cat.categoryId}; keeping ${oldMovies.size} cached rows")
            return 0
        }
        // Cached rows are dropped only when clearBefore is set and canReplaceCachedRows accepts
        // the cached/received counts; otherwise the upsert merges, and rows missing from this
        // response stay cached.
        val replaceExisting = clearBefore && canReplaceCachedRows(oldMovies.size, streams.size)
        if (clearBefore && !replaceExisting) {
            Log.w("CatalogRepository", "Movie category refresh looks partial cat=${cat.categoryId} cached=${oldMovies.size} received=${streams.size}; merging safely")
        }
        // The delete and the upsert share one transaction, so readers never see the category
        // emptied between them.
        db.withTransaction {
            if (replaceExisting) {
                movies.deleteByCategory(cat.categoryId)
            }
            movies.upsertAll(streams)
        }
        // The timestamp is written only after the rows commit, and outside the transaction; if
        // this write fails, the new rows stay while the old time remains.
        meta.put(CatalogMetaEntity(catKey(CatalogType.MOVIE, cat.categoryId), now.toString()))
        return streams.size
    }

    private suspend fun importSeriesCategoryLocal(cat: CategoryEntity, now: Long, clearBefore: Boolean): Int {
        val oldSeries = series.listByCategorySnapshot(cat.categoryId).associateBy { it.seriesId }
        val seriesItems = provider.series(cat.categoryId.toString())
            .mapNotNull { it.toSeriesEntity(cat.categoryId, now, cat.name)?.let { entity -> entity.withPreservedMetadata(oldSeries[entity.seriesId]) } }
        if (seriesItems.isEmpty()) {
            Log.w("CatalogRepository", "Series category refresh returned empty cat=${cat.categoryId}; keeping ${oldSeries.size} cached rows")
            return 0
        }
        val replaceExisting = clearBefore && canReplaceCachedRows(oldSeries.size, seriesItems.size)
        if (clearBefore && !replaceExisting) {
            Log.w("CatalogRepository", "Series category refresh looks partial cat=${cat.categoryId} cached=${oldSeries.size} received=${seriesItems.size}; merging safely")
        }
        db.withTransaction {
            if (replaceExisting) {
                series.deleteByCategory(cat.categoryId)
            }
            series.upsertAll(seriesItems)
        }
        meta.put(CatalogMetaEntity(catKey(CatalogType.SERIES, cat.categoryId), now.toString()))
        return seriesItems.size
    }

    // Carries enriched metadata of the cached row over to the freshly imported row.
    private fun MovieEntity.withPreservedMetadata(old: MovieEntity?): MovieEntity {
        if (old == null) return this
        // The cached name wins only when that row already carries metadata and its name is not a
        // bad display title. A non-blank fresh poster wins over the cached one. For the other
        // fields the cached value wins when non-null, e.g. cached year 1999 beats a fetched 2000.
        val hasOldMetadata = old.metadataUpdatedAt != null || old.tmdbId != null || !old.overview.isNullOrBlank()
        return copy(
            name = if (hasOldMetadata && !MediaTitleNormalizer.isBadDisplayTitle(old.name)) old.name else name,
            posterUrl = posterUrl?.trim()?.takeIf { it.isNotBlank() } ?: old.posterUrl?.trim()?.takeIf { it.isNotBlank() },
            tmdbId = old.tmdbId ?: tmdbId,
            year = old.year ?: year,
            overview = old.overview ?: overview,
            rating = old.rating ?: rating,
            backdropUrl = old.backdropUrl ?: backdropUrl,
            metadataUpdatedAt = old.metadataUpdatedAt ?: metadataUpdatedAt,
        )
    }

    /**
     * Same rules as the movie version.
     */
    private fun SeriesEntity.withPreservedMetadata(old: SeriesEntity?): SeriesEntity {
        if (old == null) return this
        val hasOldMetadata = old.metadataUpdatedAt != null || old.tmdbId != null || !old.overview.isNullOrBlank()
        return copy(
            name = if (hasOldMetadata && !MediaTitleNormalizer.isBadDisplayTitle(old.name)) old.name else name,
            posterUrl = posterUrl?.trim()?.takeIf { it.isNotBlank() } ?: old.posterUrl?.trim()?.takeIf { it.isNotBlank() },
            tmdbId = old.tmdbId ?: tmdbId,
            year = old.year ?: year,
            overview = old.overview ?: overview,
            rating = old.rating ?: rating,
            backdropUrl = old.backdropUrl ?: backdropUrl,
            metadataUpdatedAt = old.metadataUpdatedAt ?: metadataUpdatedAt,
        )
    }

    suspend fun cloudCatalogItemsFromLocalDb(type: CatalogType): List<CloudCatalogItem> = withContext(Dispatchers.IO) {
        if (type == CatalogType.MOVIE) {
            movies.listAll().mapNotNull { movie ->
                val title = MediaTitleNormalizer.displayTitle(
                    raw = movie.name,
                    categoryName = movie.categoryName,
                    posterUrl = movie.posterUrl,
                    tmdbId = movie.tmdbId,
                )
                // Entries whose normalized title is still bad are left out of the cloud list.
                if (MediaTitleNormalizer.isBadDisplayTitle(title)) return@mapNotNull null
                CloudCatalogItem(
                    type = CatalogType.MOVIE,
                    streamId = movie.streamId,
                    name = title,
                    posterUrl = movie.posterUrl,
                )
            }
        } else {
            series.listAll().mapNotNull { item ->
                val title = MediaTitleNormalizer.displayTitle(
                    raw = item.name,
                    categoryName = item.categoryName,
                    posterUrl = item.posterUrl,
                    tmdbId = item.tmdbId,
                )
                if (MediaTitleNormalizer.isBadDisplayTitle(title)) return@mapNotNull null
                CloudCatalogItem(
                    type = CatalogType.SERIES,
                    streamId = item.seriesId,
                    name = title,
                    posterUrl = item.posterUrl,
                )
            }
        }
    }

    suspend fun refreshFastCloudIndexes(force: Boolean = false): Boolean = withContext(Dispatchers.IO) {
        // Both indexes are refreshed before combining, so the series index is still checked when
        // movies report a change; inlining the calls into || would skip it.
        val changedMovies = refreshCloudCatalogIndexIfNeeded(CatalogType.MOVIE, force)
        val changedSeries = refreshCloudCatalogIndexIfNeeded(CatalogType.SERIES, force)
        changedMovies || changedSeries
    }

}
