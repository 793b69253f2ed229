package com.example.tviptv.catalog

import androidx.paging.Pager
import androidx.paging.PagingData
import androidx.paging.map
import com.example.tviptv.db.CatalogMetaDao
import com.example.tviptv.db.CatalogMetaEntity
import com.example.tviptv.db.CatalogType
import com.example.tviptv.db.DiscoveryRailDao
import com.example.tviptv.db.SeriesDao
import com.example.tviptv.library.LibraryItem
import com.example.tviptv.util.MediaCatalogFilter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

class CatalogRepository(
    private val series: SeriesDao,
    private val meta: CatalogMetaDao,
    private val discoveryRails: DiscoveryRailDao,
) {
    /**
     * A non-blank [query] searches all series; otherwise the category is paged in [sort] order.
     * [yearMin] and [yearMax] both 0 means no year filter.
     */
    fun seriesPager(categoryId: Long, query: String, sort: SortMode, yearMin: Int, yearMax: Int): Flow<PagingData<LibraryItem>> =
        Pager(
            config = CatalogPaging.standard(),
            pagingSourceFactory = {
                if (query.isNotBlank()) {
                    // Only the case where both bounds are 0 skips the year filter; a single 0
                    // bound is passed to the filtered query as is.
                    if (yearMin == 0 && yearMax == 0) series.searchPaging(ftsQuery(query))
                    else series.searchPagingFiltered(ftsQuery(query), yearMin, yearMax)
                } else {
                    // [sort] is ignored when [query] is non-blank.
                    when (sort) {
                        SortMode.AZ ->
                            if (yearMin == 0 && yearMax == 0) series.pagingByCategoryAz(categoryId)
                            else series.pagingByCategoryAzFiltered(categoryId, yearMin, yearMax)
                        SortMode.RECENT ->
                            if (yearMin == 0 && yearMax == 0) series.pagingByCategoryRecent(categoryId)
                            else series.pagingByCategoryRecentFiltered(categoryId, yearMin, yearMax)
                        SortMode.YEAR_DESC ->
                            if (yearMin == 0 && yearMax == 0) series.pagingByCategoryYearDesc(categoryId)
                            else series.pagingByCategoryYearDescFiltered(categoryId, yearMin, yearMax)
                    }
                }
            },
        ).flow.map { pg ->
            pg.map { seriesEntity -> seriesEntity.toSeriesLibraryItem() }
        }

    /**
     * Same as seriesPager across every category. Default year bounds of 0 mean no year filter.
     */
    fun seriesAllPager(query: String, sort: SortMode, yearMin: Int = 0, yearMax: Int = 0): Flow<PagingData<LibraryItem>> =
        Pager(
            config = CatalogPaging.standard(),
            pagingSourceFactory = {
                if (query.isNotBlank()) {
                    if (yearMin == 0 && yearMax == 0) series.searchPaging(ftsQuery(query))
                    else series.searchPagingFiltered(ftsQuery(query), yearMin, yearMax)
                } else {
                    when (sort) {
                        SortMode.AZ ->
                            if (yearMin == 0 && yearMax == 0) series.pagingAllAz()
                            else series.pagingAllAzFiltered(yearMin, yearMax)
                        SortMode.RECENT ->
                            if (yearMin == 0 && yearMax == 0) series.pagingAllRecent()
                            else series.pagingAllRecentFiltered(yearMin, yearMax)
                        SortMode.YEAR_DESC ->
                            if (yearMin == 0 && yearMax == 0) series.pagingAllYearDesc()
                            else series.pagingAllYearDescFiltered(yearMin, yearMax)
                    }
                }
            },
        ).flow.map { pg ->
            pg.map { seriesEntity -> seriesEntity.toSeriesLibraryItem() }
        }

    /**
     * The title filter runs after the row limit, so fewer than [limit] items may come back.
     */
    suspend fun seriesPreviewRecentAll(limit: Int = 4): List<LibraryItem> = withContext(Dispatchers.IO) {
        series.recentAllLimit(limit).filter { !MediaCatalogFilter.shouldSkipTitle(it.name) }.map { it.toSeriesLibraryItem() }
    }

    /**
     * Rail keys match case-insensitively and map onto fixed local orderings over all movies with
     * no search. Unknown keys fall back to RECENT.
     */
    fun moviesFastRailPager(railKey: String): Flow<PagingData<LibraryItem>> =
        when (railKey.lowercase()) {
            "now_playing" -> moviesAllPager("", SortMode.YEAR_DESC)
            "upcoming" -> moviesAllPager("", SortMode.YEAR_DESC)
            "trending" -> moviesAllPager("", SortMode.RECENT)
            "popular" -> moviesAllPager("", SortMode.RECENT)
            "top_rated" -> moviesAllPager("", SortMode.YEAR_DESC)
            else -> moviesAllPager("", SortMode.RECENT)
        }

    /**
     * Same mapping as the movie rails, for series keys. Unknown keys fall back to RECENT.
     */
    fun seriesFastRailPager(railKey: String): Flow<PagingData<LibraryItem>> =
        when (railKey.lowercase()) {
            "on_the_air" -> seriesAllPager("", SortMode.YEAR_DESC)
            "airing_today" -> seriesAllPager("", SortMode.YEAR_DESC)
            "trending" -> seriesAllPager("", SortMode.RECENT)
            "popular" -> seriesAllPager("", SortMode.RECENT)
            "top_rated" -> seriesAllPager("", SortMode.YEAR_DESC)
            else -> seriesAllPager("", SortMode.RECENT)
        }

    fun moviesDiscoveryRailPager(railKey: String): Flow<PagingData<LibraryItem>> =
        Pager(
            config = CatalogPaging.standard(),
            pagingSourceFactory = { discoveryRails.movieRailPaging(railKey) },
        ).flow.map { pg ->
            pg.map { row ->
                LibraryItem(
                    kotlinId = row.movieId.toInt(),
                    contentKey = "m:${row.movieId}",
                    title = row.displayTitle,
                    subtitle = row.plot,
                    posterUrl = row.posterUrl,
                    rating = row.rating,
                    extraMeta = row.releaseYearDisplay,
                    isFavorite = false,
                    seriesContinueProgressPercent = null,
                    categoryIcon = null,
                    progressPercent = null,
                    isDownloaded = false,
                )
            }
        }

    fun seriesDiscoveryRailPager(railKey: String): Flow<PagingData<LibraryItem>> =
        Pager(
            config = CatalogPaging.standard(),
            pagingSourceFactory = { discoveryRails.seriesRailPaging(railKey) },
        ).flow.map { pg ->
            pg.map { row ->
                LibraryItem(
                    kotlinId = row.seriesId.toInt(),
                    contentKey = "d:${row.seriesId}",
                    title = row.displayTitle,
                    subtitle = row.plot,
                    posterUrl = row.posterUrl,
                    rating = row.rating,
                    extraMeta = row.releaseYearDisplay,
                    isFavorite = false,
                    seriesContinueProgressPercent = null,
                    categoryIcon = null,
                    progressPercent = null,
                    isDownloaded = false,
                )
            }
        }

    suspend fun discoveryRailCount(mediaType: String, railKey: String): Int =
        withContext(Dispatchers.IO) {
            // An unrecognised media type counts as 0, so hasDiscoveryRail reports false for it.
            when (mediaType.lowercase()) {
                "movie" -> discoveryRails.countMovieRail(railKey)
                "series" -> discoveryRails.countSeriesRail(railKey)
                else -> 0
            }
        }

    suspend fun hasDiscoveryRail(mediaType: String, railKey: String = "popular"): Boolean =
        withContext(Dispatchers.IO) {
            discoveryRailCount(mediaType, railKey) > 0
        }

    suspend fun moviesMatchedCloudRailItems(railKey: String, limit: Int = 200): List<LibraryItem> =
        cloudMovieRailItems(railKey = railKey, limit = limit)

    suspend fun seriesMatchedCloudRailItems(railKey: String, limit: Int = 200): List<LibraryItem> =
        cloudSeriesRailItems(railKey = railKey, limit = limit)

    suspend fun cloudMovieRailItems(railKey: String, limit: Int = 200): List<LibraryItem> =
        withContext(Dispatchers.IO) {
            val norm = MediaCatalogFilter.normalizeTitle(railKey)
            // A key that normalizes to blank returns empty without querying.
            if (norm.isBlank()) return@withContext emptyList()
            // At most 500 search hits are considered. The alias filter and [limit] apply after
            // that, so the result can be shorter than [limit] even when more titles would match.
            val rows = movies.searchLimit(CatalogQuery.moviesSearch(norm), 500)
            if (rows.isEmpty()) return@withContext emptyList()
            rows.asSequence()
                .filter { !MediaCatalogFilter.shouldSkipMovie(it.name, it.titleNorm) }
                .filter { m -> CatalogTmdbMetaMatch.matchesMovieAlias(norm, m) }
                .sortedByDescending { it.addedAtMillis ?: 0L }
                .take(limit)
                .map { it.toMovieLibraryItem() }
                .toList()
        }

    suspend fun cloudSeriesRailItems(railKey: String, limit: Int = 200): List<LibraryItem> =
        withContext(Dispatchers.IO) {
            val norm = MediaCatalogFilter.normalizeTitle(railKey)
            if (norm.isBlank()) return@withContext emptyList()
            val rows = series.searchLimit(CatalogQuery.seriesSearch(norm), 500)
            if (rows.isEmpty()) return@withContext emptyList()
            rows.asSequence()
                .filter { !MediaCatalogFilter.shouldSkipTitle(it.name) }
                .filter { s ->
                    val nn = MediaCatalogFilter.normalizeTitle(s.name)
                    // A name matches when its normalized form equals the key, starts with the key
                    // plus a space, or holds the key with a space on both sides. For key "lost",
                    // "lost", "lost girl" and "the lost world" match, but "lostboys" and "the
                    // lost" do not.
                    nn == norm || nn.startsWith("$norm ") || nn.contains(" $norm ")
                }
                .sortedByDescending { it.addedAtMillis ?: 0L }
                .take(limit)
                .map { it.toSeriesLibraryItem() }
                .toList()
        }

    suspend fun isProviderBackfillComplete(): Boolean = withContext(Dispatchers.IO) {
        providerBackfillCompleteFlag()
    }

    suspend fun setProviderBackfillComplete(complete: Boolean) {
        withContext(Dispatchers.IO) {
            // Stored as "1" or "0". On read, anything but "1", including a missing entry, means
            // not complete.
            meta.put(CatalogMetaEntity("provider_backfill:complete", if (complete) "1" else "0"))
        }
    }

    /**
     * Does no dispatcher switch itself; callers run it on IO.
     */
    private suspend fun providerBackfillCompleteFlag(): Boolean =
        meta.get("provider_backfill:complete") == "1"

    /** Category tiles for the given catalog type, at most [limit]. */
    suspend fun categoryTiles(type: CatalogType, limit: Int = 48): List<LibraryItem> =
        withContext(Dispatchers.IO) {
            cats.listByType(type).take(limit).map { ce ->
                val typeMeta = when (type) {
                    CatalogType.MOVIE -> {
                        // With no "M:" category seed the label is the fixed "Film". Otherwise a
                        // sampled title from the category is stripped of decorations, and the raw
                        // sample is kept if stripping leaves it blank.
                        val quick = if (!cats.hasCategorySeed("M:")) {
                            "Film"
                        } else {
                            movies.longestRunningTitleSampleInCategory(ce.categoryId, 400, null)
                                ?.let { stripCatalogDecorationsForListUi(it, false).ifBlank { it } }
                                ?.takeIf { it.isNotBlank() }
                        }
                        // A null label, or one that categoryMetadataOnly accepts, falls back to
                        // the stored metaTypeTile.
                        quick?.let { label ->
                            if (categoryMetadataOnly(label)) ce.metaTypeTile else label
                        } ?: ce.metaTypeTile
                    }
                    // Unlike movies, a sample that strips to blank goes straight to metaTypeTile,
                    // with no raw-sample fallback.
                    CatalogType.SERIES ->
                        series.longestRunningTitleSampleInCategory(ce.categoryId, 400, null)?.let { stripCatalogDecorationsForListUi(it, true) }
                            ?.takeIf { it.isNotBlank() } ?: ce.metaTypeTile
                }
                LibraryItem(
                    kotlinId = ce.categoryId.toInt(),
                    contentKey = "c:${ce.id}",
                    title = typeMeta,
                    subtitle = null,
                    posterUrl = null,
                    rating = null,
                    extraMeta = categoryItemsSubtitle(ce.itemCount),
                    isFavorite = false,
                    seriesContinueProgressPercent = null,
                    categoryIcon = ce.categoryIconResId,
                    progressPercent = null,
                    isDownloaded = false,
                )
            }
        }

    /**
     * Makes no per-category title queries and uses the stored metaTypeTile as the title. Its
     * default limit is 200, against 48 in categoryTiles.
     */
    suspend fun categoryTilesCached(type: CatalogType, limit: Int = 200): List<LibraryItem> =
        withContext(Dispatchers.IO) {
            cats.listByType(type).take(limit).map { ce ->
                LibraryItem(
                    kotlinId = ce.categoryId.toInt(),
                    contentKey = "c:${ce.id}",
                    title = ce.metaTypeTile,
                    subtitle = null,
                    posterUrl = null,
                    rating = null,
                    extraMeta = categoryItemsSubtitle(ce.itemCount),
                    isFavorite = false,
                    seriesContinueProgressPercent = null,
                    categoryIcon = ce.categoryIconResId,
                    progressPercent = null,
                    isDownloaded = false,
                )
            }
        }

}
