/*
 * Pages TMDB movie lists into LibraryItem entries for the Paging library, with page numbers as
 * keys starting at 1. Each load picks one TMDB endpoint from the mode. Discover mode alone passes
 * the optional genre, original-language and year filters, sorted by popularity. The returned
 * results go to the catalog repository along with the requested load size.
 */
package com.example.tviptv.tmdb

import androidx.paging.PagingSource
import androidx.paging.PagingState
import com.example.tviptv.catalog.CatalogRepository
import com.example.tviptv.library.LibraryItem
import java.util.Locale

class TmdbResolvedMoviePagingSource(
    private val catalog: CatalogRepository,
    private val api: TmdbApi,
    private val apiKey: String,
    private val language: String,
    private val mode: Mode,
    /** When [mode] is [Mode.DISCOVER], filter by TMDB movie genre id. */
    private val genreId: Int? = null,
    /** When [mode] is [Mode.DISCOVER], filter by original language. */
    private val originalLanguage: String? = null,
    private val yearMin: Int? = null,
    private val yearMax: Int? = null,
) : PagingSource<Int, LibraryItem>() {

    /**
     * Selects which TMDB movie list each load requests; the genre, language and year filters are
     * only used by DISCOVER.
     */
    enum class Mode {
        POPULAR,
        TOP_RATED,
        /** Currently in theatres (TMDB now_playing). */
        NOW_PLAYING,
        /** Upcoming theatrical window (TMDB upcoming). */
        UPCOMING,
        DISCOVER,
    }

    /**
     * Restarts at the page around the anchor: a page with prevKey 2 gives 3, and a first page with
     * only nextKey 2 gives 1; the result is null when there is no anchor or nearby page.
     */
    override fun getRefreshKey(state: PagingState<Int, LibraryItem>): Int? {
        val anchor = state.anchorPosition ?: return null
        val page = state.closestPageToPosition(anchor) ?: return null
        return page.prevKey?.plus(1) ?: page.nextKey?.minus(1)
    }

    override suspend fun load(params: LoadParams<Int>): LoadResult<Int, LibraryItem> {
        return try {
            // A null key is the initial load and fetches page 1.
            val page = params.key ?: 1
            val resp = when (mode) {
                Mode.POPULAR -> api.moviePopular(apiKey, language, page)
                Mode.TOP_RATED -> api.movieTopRated(apiKey, language, page)
                Mode.NOW_PLAYING -> api.movieNowPlaying(apiKey, language, page)
                Mode.UPCOMING -> api.movieUpcoming(apiKey, language, page)
                Mode.DISCOVER -> {
                    // Years become whole-year date bounds, e.g. yearMin 1999 gives "1999-01-01"
                    // and yearMax 2005 gives "2005-12-31", in ASCII digits whatever the locale.
                    val gte = yearMin?.let { "%04d-01-01".format(Locale.US, it) }
                    val lte = yearMax?.let { "%04d-12-31".format(Locale.US, it) }
                    api.discoverMovies(
                        apiKey = apiKey,
                        language = language,
                        page = page,
                        genreId = genreId,
                        withOriginalLanguage = originalLanguage,
                        primaryReleaseDateGte = gte,
                        primaryReleaseDateLte = lte,
                        sortBy = "popularity.desc",
                    )
                }
            }
            val items = catalog.resolveMoviesFromTmdb(resp.results, params.loadSize)
            // When no total page count comes back, the source stops paging only on an empty page.
            val total = resp.totalPages ?: Int.MAX_VALUE
            LoadResult.Page(
                data = items,
                prevKey = if (page <= 1) null else page - 1,
                nextKey = if (page >= total || resp.results.isEmpty()) null else page + 1,
            )
        } catch (t: Throwable) {
            // Any failure from the request or the catalog is returned as an error result rather
            // than thrown.
            LoadResult.Error(t)
        }
    }
}
