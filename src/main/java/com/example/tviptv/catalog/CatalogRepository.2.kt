package com.example.tviptv.catalog

import android.util.Log
import androidx.paging.Pager
import androidx.paging.PagingData
import androidx.paging.map
import com.example.tviptv.db.CatalogMetaDao
import com.example.tviptv.db.CatalogMetaEntity
import com.example.tviptv.db.CatalogType
import com.example.tviptv.db.CategoryDao
import com.example.tviptv.db.ChannelDao
import com.example.tviptv.db.MovieDao
import com.example.tviptv.db.SeriesDao
import com.example.tviptv.library.LibraryItem
import com.example.tviptv.xtream.Category
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

class CatalogRepository(
    private val cats: CategoryDao,
    private val movies: MovieDao,
    private val series: SeriesDao,
    private val channels: ChannelDao,
    private val meta: CatalogMetaDao,
) {
    /**
     * 48 h = 172,800,000 ms.
     */
    private val TTL_48H = 48L * 60 * 60 * 1000

    /** DB category rows with usable provider names, for the Settings picker. */
    suspend fun listManageableCategories(type: CatalogType): List<Category> {
        ensureCategoriesLoaded(type)
        return cats.list(type)
            .filter { isUsableProviderCategory(it.name) }
            .map { Category(it.categoryId.toString(), it.name) }
    }

    /** Categories for the startup picker, keeping only usable provider names. */
    suspend fun listStartupCategories(type: CatalogType): List<Category> {
        ensureCategoriesLoaded(type)
        return cats.list(type)
            .filter { isUsableProviderCategory(it.name) }
            .map { Category(it.categoryId.toString(), it.name) }
    }

    suspend fun markCategoryUsed(type: CatalogType, categoryId: Long) {
        val metaKey = when (type) {
            CatalogType.MOVIE -> "recent_movie_cats"
            CatalogType.SERIES -> "recent_series_cats"
            CatalogType.LIVE -> "recent_live_cats"
        }
        val existing = meta.get(metaKey).orEmpty()
            .split(",")
            .mapNotNull { it.toLongOrNull() }
            .toMutableList()
        // Moves the id to the front, e.g. "5,3,9" used with 3 becomes "3,5,9"; at most 12 ids are
        // kept and unparsable entries are dropped.
        existing.remove(categoryId)
        existing.add(0, categoryId)
        meta.put(CatalogMetaEntity(metaKey, existing.distinct().take(12).joinToString(",")))
    }

    suspend fun ensureCategoryFresh(type: CatalogType, categoryId: Long) {
        // Non-positive ids are never fetched or stamped.
        if (categoryId <= 0L) return
        val now = System.currentTimeMillis()
        val key = catKey(type, categoryId)
        val last = meta.get(key)?.toLongOrNull() ?: 0L
        val localCount = categoryLocalCount(type, categoryId)
        // Skips the fetch only when rows exist locally and the stamp is under 48 hours old; an
        // empty category or a missing stamp (read as 0) always refetches.
        if (localCount > 0 && now - last <= TTL_48H) return
        try {
            ensureCategoriesLoaded(type)
            when (type) {
                CatalogType.MOVIE -> refreshMovieCategory(categoryId)
                CatalogType.SERIES -> refreshSeriesCategory(categoryId)
                CatalogType.LIVE -> refreshLiveCategory(categoryId)
            }
            // The timestamp is written only after the refresh succeeds, so a failed refresh leaves
            // the old stamp and the next call tries again.
            meta.put(CatalogMetaEntity(key, now.toString()))
        } catch (ce: CancellationException) {
            // Rethrown before the Throwable catch so coroutine cancellation is not logged and
            // swallowed as a refresh failure.
            throw ce
        } catch (e: Throwable) {
            // Refresh failures are logged, not propagated.
            Log.w("CatalogRepository", "ensureCategoryFresh failed type=$type cat=$categoryId", e)
        }
    }

    suspend fun categoryLocalCount(type: CatalogType, categoryId: Long): Int = withContext(Dispatchers.IO) {
        when (type) {
            CatalogType.MOVIE -> movies.countByCategory(categoryId)
            CatalogType.SERIES -> series.countByCategory(categoryId)
            CatalogType.LIVE -> channels.countByCategory(categoryId)
        }
    }

    fun moviesPager(
        categoryId: Long,
        query: String,
        sort: SortMode,
        yearMin: Int = 0,
        yearMax: Int = 0,
    ): Flow<PagingData<LibraryItem>> =
        Pager(CatalogPaging.standard()) {
            // A non-blank query wins over category and sort, so categoryId is ignored while
            // searching. Either year bound being non-zero turns on the year filter.
            when {
                query.isNotBlank() && (yearMin != 0 || yearMax != 0) ->
                    movies.searchPagingFiltered(ftsQuery(query), yearMin, yearMax)
                query.isNotBlank() -> movies.searchPaging(ftsQuery(query))
                sort == SortMode.RECENT && (yearMin != 0 || yearMax != 0) ->
                    movies.pagingByCategoryRecentFiltered(categoryId, yearMin, yearMax)
                sort == SortMode.RECENT -> movies.pagingByCategoryRecent(categoryId)
                sort == SortMode.YEAR_DESC && (yearMin != 0 || yearMax != 0) ->
                    movies.pagingByCategoryYearDescFiltered(categoryId, yearMin, yearMax)
                sort == SortMode.YEAR_DESC -> movies.pagingByCategoryYearDesc(categoryId)
                (yearMin != 0 || yearMax != 0) ->
                    movies.pagingByCategoryAzFiltered(categoryId, yearMin, yearMax)
                else -> movies.pagingByCategoryAz(categoryId)
            }
        }.flow.map { pd ->
            pd.map { m -> LibraryItem.Movie(m, meta.get(progressKey(m.streamId))?.toLongOrNull() ?: 0L) }
        }

}
