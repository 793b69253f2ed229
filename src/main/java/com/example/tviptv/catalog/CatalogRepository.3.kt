package com.example.tviptv.catalog

import androidx.paging.Pager
import androidx.paging.PagingData
import androidx.paging.map
import com.example.tviptv.db.MovieDao
import com.example.tviptv.db.SeriesDao
import com.example.tviptv.library.LibraryItem
import com.example.tviptv.util.MediaCatalogFilter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.withContext

/**
 * Single access layer for paged and preview catalog queries.
 */
class CatalogRepository(
    private val movies: MovieDao,
    private val series: SeriesDao,
    private val vodSearch: VodSearchDao,
) {
    fun moviesAllPager(
        query: String,
        sort: SortMode,
        yearMin: Int,
        yearMax: Int,
    ): Flow<PagingData<LibraryItem>> {
        // Pager calls the factory again after every invalidation, so each new PagingSource reuses
        // the arguments captured here.
        val f = Pager(
            config = CatalogPaging.standard(),
            pagingSourceFactory = {
                when {
                    // A non-blank query always takes the search path, so sort is ignored while
                    // searching; blank or whitespace-only text falls through to the sorted
                    // listings.
                    query.isNotBlank() -> when {
                        // Both bounds at 0 means no year filter. If only one is 0, the filtered
                        // query still runs with 0 as that bound.
                        yearMin == 0 && yearMax == 0 -> movies.searchPaging(ftsQuery(query))
                        else -> movies.searchPagingFiltered(ftsQuery(query), yearMin, yearMax)
                    }
                    else -> when (sort) {
                        SortMode.AZ -> if (yearMin == 0 && yearMax == 0) movies.pagingAllAz()
                        else movies.pagingAllAzFiltered(yearMin, yearMax)
                        SortMode.RECENT -> if (yearMin == 0 && yearMax == 0) movies.pagingAllRecent()
                        else movies.pagingAllRecentFiltered(yearMin, yearMax)
                        SortMode.YEAR_DESC -> if (yearMin == 0 && yearMax == 0) movies.pagingAllYearDesc()
                        else movies.pagingAllYearDescFiltered(yearMin, yearMax)
                    }
                }
            }
        ).flow
        return f.map { pd -> pd.map { it.toMovieLibraryItem() } }
    }

    /* ═══ PREVIEW QUERIES ═══════ */

    suspend fun moviesPreviewByCategory(categoryId: Long, limit: Int = 4): List<LibraryItem> =
        withContext(Dispatchers.IO) {
            // Titles are filtered after the limit is applied, so a preview can hold fewer than
            // limit items, or none.
            movies.recentByCategoryLimit(categoryId, limit)
                .filter { !MediaCatalogFilter.shouldSkipTitle(it.name) }
                .map { it.toMovieLibraryItem() }
        }

    suspend fun seriesPreviewByCategory(categoryId: Long, limit: Int = 20): List<LibraryItem> =
        withContext(Dispatchers.IO) {
            // Series limits are clamped to 1..1000, e.g. 0 becomes 1 and 5000 becomes 1000. Movie
            // previews pass limit through unclamped.
            series.recentByCategoryLimit(categoryId, limit.coerceIn(1, 1000))
                .filter { !MediaCatalogFilter.shouldSkipTitle(it.name) }
                .map { it.toSeriesLibraryItem() }
        }

    suspend fun moviesPreviewRecentAll(limit: Int = 4): List<LibraryItem> =
        withContext(Dispatchers.IO) {
            movies.recentAllLimit(limit)
                .filter { !MediaCatalogFilter.shouldSkipTitle(it.name) }
                .map { it.toMovieLibraryItem() }
        }

    suspend fun moviesPreviewByYear(year: Int, limit: Int = 4): List<LibraryItem> =
        withContext(Dispatchers.IO) {
            movies.byYearLimit(year, limit)
                .filter { !MediaCatalogFilter.shouldSkipTitle(it.name) }
                .map { it.toMovieLibraryItem() }
        }

    suspend fun moviesPreviewByYearRange(fromYear: Int, toYear: Int, limit: Int = 4): List<LibraryItem> =
        withContext(Dispatchers.IO) {
            movies.byYearRangeLimit(fromYear, toYear, limit)
                .filter { !MediaCatalogFilter.shouldSkipTitle(it.name) }
                .map { it.toMovieLibraryItem() }
        }

    suspend fun movieDistinctYears(limit: Int = 250): List<Int> =
        withContext(Dispatchers.IO) { movies.distinctYears(limit) }
}
