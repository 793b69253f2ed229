package com.example.tviptv.catalog

import android.content.Context
import android.util.Log
import androidx.paging.Pager
import androidx.paging.PagingData
import androidx.paging.map
import androidx.room.withTransaction
import com.example.tviptv.AppPrefs
import com.example.tviptv.R
import com.example.tviptv.cloud.CloudCatalogIndexCategory
import com.example.tviptv.cloud.CloudCatalogIndexItem
import com.example.tviptv.cloud.CloudCatalogItem
import com.example.tviptv.cloud.CloudDiscoveryRailBundle
import com.example.tviptv.cloud.CloudMediaResolveBatchResult
import com.example.tviptv.cloud.CloudMediaResolveResponse
import com.example.tviptv.cloud.CloudRailItem
import com.example.tviptv.cloud.IptvCloudApi
import com.example.tviptv.cloud.IptvCloudClient
import com.example.tviptv.cloud.IptvCloudConfig
import com.example.tviptv.db.CatalogDatabase
import com.example.tviptv.db.CatalogMetaDao
import com.example.tviptv.db.CatalogMetaEntity
import com.example.tviptv.db.CatalogType
import com.example.tviptv.db.CategoryDao
import com.example.tviptv.db.CategoryEntity
import com.example.tviptv.db.CloudCatalogTitleDao
import com.example.tviptv.db.CloudCatalogTitleEntity
import com.example.tviptv.db.DiscoveryRailDao
import com.example.tviptv.db.DiscoveryRailEntity
import com.example.tviptv.db.EpisodeDao
import com.example.tviptv.db.EpisodeEntity
import com.example.tviptv.db.LiveChannelEntity
import com.example.tviptv.db.LiveDao
import com.example.tviptv.db.MovieDao
import com.example.tviptv.db.MovieEntity
import com.example.tviptv.db.RecentSearchDao
import com.example.tviptv.db.SeriesDao
import com.example.tviptv.db.SeriesEntity
import com.example.tviptv.db.matchTitleWords
import com.example.tviptv.library.ContentType
import com.example.tviptv.library.LibraryItem
import com.example.tviptv.localization.uiText
import com.example.tviptv.prefs.XtreamCreds
import com.example.tviptv.provider.ContentProviderRepository
import com.example.tviptv.tmdb.TmdbResult
import com.example.tviptv.util.DisplayTextUtil
import com.example.tviptv.util.MediaCatalogFilter
import com.example.tviptv.util.MediaTitleNormalizer
import com.example.tviptv.xtream.Category
import com.example.tviptv.xtream.SeriesItem
import com.example.tviptv.xtream.StreamItem
import java.text.Normalizer
import java.util.Calendar
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlin.text.Regex
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Single access layer for paged and preview catalog queries.
 */
class CatalogRepository(
    internal val context: Context,
    internal val provider: ContentProviderRepository,
    private val creds: XtreamCreds
) {
    /**
     * One database instance from CatalogDatabase.get; every DAO below and each db.withTransaction
     * block use it, so a transaction opened here covers writes made through any of these DAOs
     * inside the block.
     */
    private val db = CatalogDatabase.get(context)

    /**
     * The internal DAO fields are also read by the top-level TMDB loaders at the end of this file,
     * which reach them through with(repo).
     */
    internal val cats = db.categoryDao()
    internal val movies = db.movieDao()
    internal val series = db.seriesDao()
    internal val live = db.liveDao()
    internal val meta = db.metaDao()
    internal val discoveryRails = db.discoveryRailDao()
    internal val cloudTitles = db.cloudCatalogTitleDao()
    internal val episodes = db.episodeDao()
    internal val recent = db.recentSearchDao()

    /**
     * One freshness window, 172,800,000 ms. It is shared by category lists, per-category title
     * refreshes, the live search index, the cloud bootstrap check and recommendation purging.
     */
    private val TTL_48H = TimeUnit.HOURS.toMillis(48L)
    private val TTL_10M = TimeUnit.MINUTES.toMillis(10L)

    /**
     * With a type, only that type's freshness decides. Without one, all three types are refreshed
     * when no category rows exist at all, or when even the newest stored refresh time is older
     * than 48 hours. Example: live refreshed 10 hours ago and movies never refreshed give a newest
     * time of 10 hours ago, so nothing is refreshed.
     */
    suspend fun ensureCategoriesLoaded(type: CatalogType? = null) {
        if (type != null) {
            ensureCategoriesLoadedForType(type)
            return
        }
        val now = System.currentTimeMillis()
        val noCategories =
            (cats.count(CatalogType.LIVE) + cats.count(CatalogType.MOVIE) + cats.count(CatalogType.SERIES)) == 0
        // Newest refresh time over the per-type keys and the shared key; missing or unparsable values count as 0.
        val lastRefresh = listOf(
            meta.get(categoryRefreshKey(CatalogType.LIVE))?.toLongOrNull() ?: 0L,
            meta.get(categoryRefreshKey(CatalogType.MOVIE))?.toLongOrNull() ?: 0L,
            meta.get(categoryRefreshKey(CatalogType.SERIES))?.toLongOrNull() ?: 0L,
            meta.get(KEY_LAST_CATS_REFRESH)?.toLongOrNull() ?: 0L
        ).maxOrNull() ?: 0L

        if (noCategories || now - lastRefresh > TTL_48H) {
            refreshCategories()
        }
    }

    /**
     * Refreshes one type when it has no category rows or its last refresh is more than 48 hours
     * old. A per-type value that exists but is not a number does not fall back to the shared key;
     * it reads as 0 and forces a refresh.
     */
    private suspend fun ensureCategoriesLoadedForType(type: CatalogType) {
        val now = System.currentTimeMillis()
        // Falls back to the shared refresh key when no per-type timestamp is stored.
        val lastRefresh = (meta.get(categoryRefreshKey(type)) ?: meta.get(KEY_LAST_CATS_REFRESH))
            ?.toLongOrNull() ?: 0L
        if (cats.count(type) > 0 && now - lastRefresh <= TTL_48H) {
            return
        }
        refreshCategories(type)
    }

    /**
     * Returns visible categories with the numeric id turned back into a string. When a whitelist
     * matches any stored category, the list follows the whitelist order.
     */
    suspend fun listCategories(type: CatalogType): List<Category> {
        ensureCategoriesLoaded(type)
        return visibleCategoryEntities(type).map { c ->
            Category(c.categoryId.toString(), c.name)
        }

    }

    /** DB category rows with usable provider names, for the Settings picker. */
    suspend fun listManageableCategories(type: CatalogType): List<Category> {
        ensureCategoriesLoaded(type)
        // Unlike listCategories, this does not apply the whitelist, so categories hidden from
        // browsing stay listed for the picker.
        return cats.list(type)
            .filter { isUsableProviderCategory(it.name) }
            .map { Category(it.categoryId.toString(), it.name) }
    }

    /** Categories for the startup picker, keeping only usable provider names. */
    suspend fun listStartupCategories(type: CatalogType): List<Category> {
        ensureCategoriesLoaded(type)
        // Same filter as the Settings list: every usable row in DAO order, whether whitelisted or
        // not.
        return cats.list(type)
            .filter { isUsableProviderCategory(it.name) }
            .map { Category(it.categoryId.toString(), it.name) }
    }

    /**
     * Keeps a most-recent-first CSV of at most 12 ids per type in the meta table. With "5,3,9"
     * stored, using 3 gives "3,5,9", and a 13th distinct id pushes out the oldest.
     * dailyWarmRefresh, prioritizedSearchCategories and manualRefreshCategoryIds read the same
     * keys.
     */
    suspend fun markCategoryUsed(type: CatalogType, categoryId: Long) {
        val metaKey = when (type) {
            CatalogType.MOVIE -> KEY_RECENT_MOVIE_CATS
            CatalogType.SERIES -> KEY_RECENT_SERIES_CATS
            CatalogType.LIVE -> KEY_RECENT_LIVE_CATS
        }
        val existing = meta.get(metaKey).orEmpty()
            .split(",")
            .mapNotNull { it.toLongOrNull() }
            .toMutableList()
        // remove drops only the first copy of the id; the distinct() call below removes any later
        // duplicates left in older stored values.
        existing.remove(categoryId)
        existing.add(0, categoryId)
        meta.put(CatalogMetaEntity(metaKey, existing.distinct().take(12).joinToString(",")))
    }

    /**
     * Ids of 0 or below are ignored. A category with cached rows and a stamp under 48 hours old is
     * left alone. Otherwise the category lists are ensured, the titles are fetched again, and the
     * per-category stamp is set to the time taken at the start.
     */
    suspend fun ensureCategoryFresh(type: CatalogType, categoryId: Long) {
        if (categoryId <= 0L) return
        val now = System.currentTimeMillis()
        val key = catKey(type, categoryId)
        val last = meta.get(key)?.toLongOrNull() ?: 0L
        val localCount = categoryLocalCount(type, categoryId)
        if (localCount > 0 && now - last <= TTL_48H) return
        try {
            ensureCategoriesLoaded(type)
            when (type) {
                CatalogType.MOVIE -> refreshMovieCategory(categoryId)
                CatalogType.SERIES -> refreshSeriesCategory(categoryId)
                CatalogType.LIVE -> refreshLiveCategory(categoryId)
            }
            // This is written whenever the refresh call returns normally, including when the
            // refresh skipped the category or received nothing. Such a category therefore also
            // counts as fresh for the next 48 hours.
            meta.put(CatalogMetaEntity(key, now.toString()))
        } catch (ce: CancellationException) {
            throw ce
        } catch (e: Throwable) {
            // Refresh failures are logged, not propagated.
            Log.w(TAG, "ensureCategoryFresh failed type=$type cat=$categoryId", e)
        }
    }

    /**
     * Row count stored for the category, counted by the DAO. ensureCategoryFresh uses it to decide
     * whether cached rows exist.
     */
    suspend fun categoryLocalCount(type: CatalogType, categoryId: Long): Int = withContext(Dispatchers.IO) {
        when (type) {
            CatalogType.MOVIE -> movies.countByCategory(categoryId)
            CatalogType.SERIES -> series.countByCategory(categoryId)
            CatalogType.LIVE -> live.countByCategory(categoryId)
        }
    }

    /**
     * Picks the paging source in this order. A non-blank query searches the whole movie table and
     * ignores categoryId and sort; otherwise RECENT, then YEAR_DESC, else A–Z within the category.
     * Any non-zero year bound selects the Filtered variant, so yearMin 2000 with yearMax 0 still
     * filters.
     */
    fun moviesPager(
        categoryId: Long,
        query: String,
        sort: SortMode,
        yearMin: Int = 0,
        yearMax: Int = 0,
    ): Flow<PagingData<LibraryItem>> =
        Pager(CatalogPaging.standard()) {
            // A subject-less when with an else branch, so any SortMode not listed here falls
            // through to the A–Z queries, unlike the exhaustive when in the series pagers.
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
            pd.map { m -> m.toMovieLibraryItem() }
        }

    /**
     * Same choice as moviesPager without a category. Every movie is paged, searched by FTS when
     * the query is non-blank and otherwise listed in the sort order, and each entity becomes a
     * LibraryItem keyed "MOVIE:<streamId>".
     */
    fun moviesAllPager(
        query: String,
        sort: SortMode,
        yearMin: Int = 0,
        yearMax: Int = 0,
    ): Flow<PagingData<LibraryItem>> {
        return Pager(
            config = CatalogPaging.standard(),
            pagingSourceFactory = {
                when {
                    query.isNotBlank() -> when {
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
        ).flow.map { pd -> pd.map { it.toMovieLibraryItem() } }
    }

    /* ═══ PREVIEW QUERIES ═══════ */

    suspend fun moviesPreviewByCategory(categoryId: Long, limit: Int = 4): List<LibraryItem> =
        withContext(Dispatchers.IO) {
            // The title filter runs after the row limit, so with the default limit of 4 the
            // preview can hold fewer than 4 items.
            movies.recentByCategoryLimit(categoryId, limit)
                .filter { !MediaCatalogFilter.shouldSkipTitle(it.name) }
                .map { it.toMovieLibraryItem() }
        }

    suspend fun seriesPreviewByCategory(categoryId: Long, limit: Int = 20): List<LibraryItem> =
        withContext(Dispatchers.IO) {
            // The limit is clamped before querying: 0 becomes 1 and 5000 becomes 1000.
            series.recentByCategoryLimit(categoryId, limit.coerceIn(1, 1000))
                .filter { !MediaCatalogFilter.shouldSkipTitle(it.name) }
                .map { it.toSeriesLibraryItem() }
        }

    suspend fun moviesPreviewRecentAll(limit: Int = 4): List<LibraryItem> =
        withContext(Dispatchers.IO) {
            // An empty whitelist lets every category pass. Otherwise movies from categories
            // outside it are dropped after the limit, which can shorten the list.
            val whitelist = categoryWhitelist(CatalogType.MOVIE)
            movies.recentAllLimit(limit)
                .filter { (whitelist.isEmpty() || it.categoryId in whitelist) && !MediaCatalogFilter.shouldSkipTitle(it.name) }
                .map { it.toMovieLibraryItem() }
        }

    suspend fun moviesPreviewByYear(year: Int, limit: Int = 4): List<LibraryItem> =
        withContext(Dispatchers.IO) {
            // Movies of one year, with the same post-limit title filter as the other previews.
            movies.byYearLimit(year, limit)
                .filter { !MediaCatalogFilter.shouldSkipTitle(it.name) }
                .map { it.toMovieLibraryItem() }
        }

    suspend fun moviesPreviewByYearRange(fromYear: Int, toYear: Int, limit: Int = 4): List<LibraryItem> =
        withContext(Dispatchers.IO) {
            // Both ends of the year range are passed to the DAO as given; the title filter again
            // runs after the limit.
            movies.byYearRangeLimit(fromYear, toYear, limit)
                .filter { !MediaCatalogFilter.shouldSkipTitle(it.name) }
                .map { it.toMovieLibraryItem() }
        }

    suspend fun movieDistinctYears(limit: Int = 250): List<Int> =
        withContext(Dispatchers.IO) { movies.distinctYears(limit) }

    /**
     * A non-blank [query] searches all series; otherwise the category is paged in [sort] order.
     * [yearMin] and [yearMax] both 0 means no year filter.
     */
    fun seriesPager(categoryId: Long, query: String, sort: SortMode, yearMin: Int = 0, yearMax: Int = 0): Flow<PagingData<LibraryItem>> =
        Pager(
            config = CatalogPaging.standard(),
            pagingSourceFactory = {
                if (query.isNotBlank()) {
                    // With a query, the category is ignored but the year bounds still pick the
                    // filtered search.
                    if (yearMin == 0 && yearMax == 0) series.searchPaging(ftsQuery(query))
                    else series.searchPagingFiltered(ftsQuery(query), yearMin, yearMax)
                } else {
                    // This when is used as a value over SortMode with no else, so adding a sort
                    // mode stops compilation here until a branch is written for it.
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
     * Series counterpart of moviesAllPager. A non-blank query runs an FTS search over all series;
     * otherwise every series is paged in the sort order, using the Filtered variants whenever
     * either year bound is non-zero.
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
     * The title and category whitelist filters run after the row limit, so fewer than [limit] items
     * may come back.
     */
    suspend fun seriesPreviewRecentAll(limit: Int = 4): List<LibraryItem> = withContext(Dispatchers.IO) {
        val whitelist = categoryWhitelist(CatalogType.SERIES)
        series.recentAllLimit(limit)
            .filter { (whitelist.isEmpty() || it.categoryId in whitelist) && !MediaCatalogFilter.shouldSkipTitle(it.name) }
            .map { it.toSeriesLibraryItem() }
    }

    /**
     * Maps a rail key, compared in lower case, to a sort over the whole local movie table.
     * now_playing, upcoming and top_rated use YEAR_DESC; trending, popular and unknown keys use
     * RECENT. No rail or cloud table is read here.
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
     * Series form of the same mapping: on_the_air, airing_today and top_rated use YEAR_DESC, while
     * trending, popular and unknown keys use RECENT.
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

    /**
     * Pages the stored discovery rail rows for railKey in the DAO's order. Items are built
     * directly from the row's display fields instead of toMovieLibraryItem, so the title is
     * displayTitle as stored and the year is parsed from releaseYearDisplay, with a non-numeric
     * value giving null.
     */
    fun moviesDiscoveryRailPager(railKey: String): Flow<PagingData<LibraryItem>> =
        Pager(
            config = CatalogPaging.standard(),
            pagingSourceFactory = { discoveryRails.movieRailPaging(railKey) },
        ).flow.map { pg ->
            pg.map { row ->
                LibraryItem(
                    id = row.movieId,
                    key = "MOVIE:${row.movieId}",
                    type = ContentType.MOVIE,
                    title = row.displayTitle,
                    overview = row.plot,
                    posterUrl = row.posterUrl,
                    rating = row.rating,
                    year = row.releaseYearDisplay?.toIntOrNull(),
                )
            }
        }

    /**
     * Series counterpart of the discovery rail pager, with keys "SERIES:<seriesId>" and the same
     * year parsing.
     */
    fun seriesDiscoveryRailPager(railKey: String): Flow<PagingData<LibraryItem>> =
        Pager(
            config = CatalogPaging.standard(),
            pagingSourceFactory = { discoveryRails.seriesRailPaging(railKey) },
        ).flow.map { pg ->
            pg.map { row ->
                LibraryItem(
                    id = row.seriesId,
                    key = "SERIES:${row.seriesId}",
                    type = ContentType.SERIES,
                    title = row.displayTitle,
                    overview = row.plot,
                    posterUrl = row.posterUrl,
                    rating = row.rating,
                    year = row.releaseYearDisplay?.toIntOrNull(),
                )
            }
        }

    /**
     * Only "movie" and "series", in any letter case, are counted; any other media type gives 0
     * without a query.
     */
    suspend fun discoveryRailCount(mediaType: String, railKey: String): Int =
        withContext(Dispatchers.IO) {
            when (mediaType.lowercase()) {
                "movie" -> discoveryRails.countMovieRail(railKey)
                "series" -> discoveryRails.countSeriesRail(railKey)
                else -> 0
            }
        }

    /**
     * True when the rail has at least one stored row. The default rail key is "popular".
     */
    suspend fun hasDiscoveryRail(mediaType: String, railKey: String = "popular"): Boolean =
        withContext(Dispatchers.IO) {
            discoveryRailCount(mediaType, railKey) > 0
        }

    /**
     * The named arguments pick the (railKey, limit) overload below, which forwards to the overload
     * that takes the limit first.
     */
    suspend fun moviesMatchedCloudRailItems(railKey: String, limit: Int = 200): List<LibraryItem> =
        cloudMovieRailItems(railKey = railKey, limit = limit)

    suspend fun seriesMatchedCloudRailItems(railKey: String, limit: Int = 200): List<LibraryItem> =
        cloudSeriesRailItems(railKey = railKey, limit = limit)

    /**
     * The (limit, railKey) order selects the other overload. Calling with (railKey, limit) here
     * would resolve back to this same function.
     */
    suspend fun cloudMovieRailItems(railKey: String, limit: Int = 200): List<LibraryItem> =
        cloudMovieRailItems(limit, railKey)

    suspend fun cloudSeriesRailItems(railKey: String, limit: Int = 200): List<LibraryItem> =
        cloudSeriesRailItems(limit, railKey)

    suspend fun isProviderBackfillComplete(): Boolean = withContext(Dispatchers.IO) {
        providerBackfillCompleteFlag()
    }

    suspend fun setProviderBackfillComplete(complete: Boolean) {
        withContext(Dispatchers.IO) {
            // Stored as "1" or "0". providerBackfillCompleteFlag treats every other value,
            // including a missing row, as not complete.
            meta.put(CatalogMetaEntity(KEY_PROVIDER_BACKFILL_COMPLETE, if (complete) "1" else "0"))
        }
    }

    internal suspend fun providerBackfillCompleteFlag(): Boolean =
        meta.get(KEY_PROVIDER_BACKFILL_COMPLETE) == "1"

    /** Category tiles for the given catalog type, at most [limit]. */
    suspend fun categoryTiles(type: CatalogType, limit: Int = 48): List<LibraryItem> =
        withContext(Dispatchers.IO) { categoryTilesFromLocalCache(type, limit) }

    /**
     * Makes no per-category title queries. Its default limit is 200, against 48 in categoryTiles.
     */
    suspend fun categoryTilesCached(type: CatalogType, limit: Int = 200): List<LibraryItem> =
        withContext(Dispatchers.IO) { categoryTilesFromLocalCache(type, limit) }

    /**
     * One tile per visible provider category, in the category manager's order, with a sample
     * poster taken from that category. [limit] is clamped to 1…500.
     */
    internal suspend fun categoryTilesFromLocalCache(type: CatalogType, limit: Int): List<LibraryItem> =
        visibleCategoryEntities(type)
            .take(limit.coerceIn(1, 500))
            .map { entity ->
                val poster = when (type) {
                    CatalogType.MOVIE -> movies.samplePosterByCategory(entity.categoryId)
                    CatalogType.SERIES -> series.samplePosterByCategory(entity.categoryId)
                    // Live tiles carry no poster.
                    CatalogType.LIVE -> null
                }
                val idPrefix = if (type == CatalogType.MOVIE) "CATEGORY_MOVIE" else "CATEGORY_SERIES"
                val contentType = if (type == CatalogType.MOVIE) ContentType.MOVIE else ContentType.SERIES
                LibraryItem(
                    "$idPrefix:${entity.categoryId}",
                    contentType,
                    entity.categoryId,
                    if (entity.name.trim().equals("all", ignoreCase = true)) {
                        // A provider category named "all", in any letter case and ignoring
                        // surrounding spaces, is shown with the localized all-categories label
                        // instead.
                        context.uiText(R.string.runtime_all_categories)
                    } else {
                        entity.name.trim()
                    },
                    poster,
                    updatedAt = entity.updatedAt,
                )
            }

    suspend fun moviesCloudCatalogRailItems(railKey: String, limit: Int = 200): List<LibraryItem> =
        cloudMovieRailItems(railKey, limit)

    suspend fun seriesCloudCatalogRailItems(railKey: String, limit: Int = 200): List<LibraryItem> =
        cloudSeriesRailItems(railKey, limit)

    /**
     * Widens the search in three tiers and stops at the first tier that finds anything: the exact
     * normalized title key, then the key followed by a % wildcard, then rows containing title
     * words. A row passes the year check when the item has no year, the row's year is 0, or the
     * two years are equal. The result is de-duplicated by key.
     */
    suspend fun providerMovieVariantsForCloudTitle(
        item: LibraryItem,
        limit: Int = 80,
    ): List<LibraryItem> = withContext(Dispatchers.IO) {
        val key = normalizeTitleKey(item.title)
        val year = item.year
        val out = mutableListOf<LibraryItem>()
        movies.matchByTitleKey(key)
            .asSequence()
            .filter { year == null || it.year == 0 || it.year == year }
            .forEach { out.add(toMovieLibraryItem(it)) }
        if (out.isNotEmpty()) return@withContext dedupProviderVariant(out)
        movies.matchByTitlePrefix("$key%")
            .asSequence()
            .filter { year == null || it.year == 0 || it.year == year }
            .forEach { out.add(toMovieLibraryItem(it)) }
        if (out.isNotEmpty()) return@withContext dedupProviderVariant(out)
        // Words are the space-separated parts of the key that have at least 3 characters, taking
        // at most the first 5. A key "up in the air" gives ["the", "air"]; a key made only of
        // shorter words returns an empty list.
        val words = key.split(' ').map { it.trim() }.filter { it.length >= 3 }.take(5)
        if (words.isEmpty()) return@withContext emptyList()
        movies.matchTitleWords(words)
            .asSequence()
            .filter { year == null || it.year == 0 || it.year == year }
            .forEach { out.add(toMovieLibraryItem(it)) }
        dedupProviderVariant(out)
    }

    /**
     * Series counterpart of the three-tier variant lookup, with the same year rule and the same
     * early returns.
     */
    suspend fun providerSeriesVariantsForCloudTitle(
        item: LibraryItem,
        limit: Int = 80,
    ): List<LibraryItem> = withContext(Dispatchers.IO) {
        val key = normalizeTitleKey(item.title)
        val year = item.year
        val out = mutableListOf<LibraryItem>()
        series.matchByTitleKey(key)
            .asSequence()
            .filter { year == null || it.year == 0 || it.year == year }
            .forEach { out.add(toSeriesLibraryItem(it)) }
        if (out.isNotEmpty()) return@withContext dedupProviderVariant(out)
        series.matchByTitlePrefix("$key%")
            .asSequence()
            .filter { year == null || it.year == 0 || it.year == year }
            .forEach { out.add(toSeriesLibraryItem(it)) }
        if (out.isNotEmpty()) return@withContext dedupProviderVariant(out)
        val words = key.split(' ').map { it.trim() }.filter { it.length >= 3 }.take(5)
        if (words.isEmpty()) return@withContext emptyList()
        series.matchTitleWords(words)
            .asSequence()
            .filter { year == null || it.year == 0 || it.year == year }
            .forEach { out.add(toSeriesLibraryItem(it)) }
        dedupProviderVariant(out)
    }

    /**
     * Unlike the variant lookup, this collects both exact and prefix matches. De-duplication keeps
     * the first copy, so exact matches stay ahead of prefix matches, and the limit is applied
     * afterwards. A blank key returns nothing, and a year of 0 or less disables the year check.
     */
    suspend fun moviesProviderMatchesSnapshot(
        title: String,
        year: Int = 0,
        limit: Int = 80,
    ): List<LibraryItem> = withContext(Dispatchers.IO) {
        val key = normalizeTitleKey(title)
        if (key.isBlank()) return@withContext emptyList()
        val out = mutableListOf<LibraryItem>()
        movies.matchByTitleKey(key)
            .asSequence()
            .filter { year <= 0 || it.year == 0 || it.year == year }
            .forEach { out.add(toMovieLibraryItem(it)) }
        movies.matchByTitlePrefix("$key%")
            .asSequence()
            .filter { year <= 0 || it.year == 0 || it.year == year }
            .forEach { out.add(toMovieLibraryItem(it)) }
        dedupProviderVariant(out).take(limit)
    }

    /**
     * Series version of the snapshot match, with the same exact-then-prefix order and year rule.
     */
    suspend fun seriesProviderMatchesSnapshot(
        title: String,
        year: Int = 0,
        limit: Int = 80,
    ): List<LibraryItem> = withContext(Dispatchers.IO) {
        val key = normalizeTitleKey(title)
        if (key.isBlank()) return@withContext emptyList()
        val out = mutableListOf<LibraryItem>()
        series.matchByTitleKey(key)
            .asSequence()
            .filter { year <= 0 || it.year == 0 || it.year == year }
            .forEach { out.add(toSeriesLibraryItem(it)) }
        series.matchByTitlePrefix("$key%")
            .asSequence()
            .filter { year <= 0 || it.year == 0 || it.year == year }
            .forEach { out.add(toSeriesLibraryItem(it)) }
        dedupProviderVariant(out).take(limit)
    }

    /**
     * Runs the scan on the IO dispatcher. scanLimitCategories defaults to 8.
     */
    suspend fun findMovieMatchesSmart(
        title: String,
        year: Int = 0,
        limit: Int = 80,
        scanLimitCategories: Int = SMART_MATCH_SCAN_CATEGORY_LIMIT,
    ): List<LibraryItem> = withContext(Dispatchers.IO) {
        findMovieMatchesSmartScan(title, scanLimitCategories, year, limit)
    }

    suspend fun findSeriesMatchesSmart(
        title: String,
        year: Int = 0,
        limit: Int = 80,
        scanLimitCategories: Int = SMART_MATCH_SCAN_CATEGORY_LIMIT,
    ): List<LibraryItem> = withContext(Dispatchers.IO) {
        findSeriesMatchesSmartScan(title, scanLimitCategories, year, limit)
    }

    /**
     * A cloud item without a year is passed on as year 0.
     */
    suspend fun findMovieVariantsForCloudTitleSmart(
        item: LibraryItem,
        limit: Int = 80,
    ): List<LibraryItem> =
        findMovieMatchesSmart(item.title, item.year ?: 0, limit)

    suspend fun findSeriesVariantsForCloudTitleSmart(
        item: LibraryItem,
        limit: Int = 80,
    ): List<LibraryItem> =
        findSeriesMatchesSmart(item.title, item.year ?: 0, limit)

    /** مصدر الصف الأفقي السريع — [DiscoveryRailDao] إن وُجدت بيانات؛ وإلا الأحدث/جميع الأفلام. */
    suspend fun moviesFastRailPreview(railKey: String, limit: Int = 24): List<LibraryItem> =
        withContext(Dispatchers.IO) {
            // Drops titles the catalog filter rejects before mapping; it is used for both the rail
            // rows and the fallback rows.
            fun fromEntities(list: List<MovieEntity>): List<LibraryItem> =
                list.filter { !MediaCatalogFilter.shouldSkipTitle(it.name) }.map(::toMovieLibraryItem)
            // A stored discovery rail wins whenever at least one of its rows survives the filter.
            var primary = fromEntities(discoveryRails.movieRail(railKey, limit))
            if (primary.isNotEmpty()) return@withContext primary
            // Fallback by key. popular and unknown keys take the most recent rows, top_rated,
            // now_playing and upcoming the newest years, and trending the latest updates.
            primary = when (railKey.lowercase()) {
                "popular" -> fromEntities(movies.recentAllLimit(limit))
                "top_rated", "now_playing", "upcoming" -> fromEntities(movies.newestYearLimit(limit))
                "trending" -> fromEntities(movies.updatedAllLimit(limit))
                else -> fromEntities(movies.recentAllLimit(limit))
            }
            primary
        }

    suspend fun seriesFastRailPreview(railKey: String, limit: Int): List<LibraryItem> = withContext(Dispatchers.IO) {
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

    /**
     * The default limit is 500. The work is done by moviesFastRailPreview, reached through
     * loadMoviesRailInstant.
     */
    suspend fun moviesRailItemsInstant(railKey: String, limit: Int = 500): List<LibraryItem> =
        withContext(Dispatchers.IO) {
            loadMoviesRailInstant(limit, this@CatalogRepository, railKey)
        }

    suspend fun seriesRailItemsInstant(railKey: String, limit: Int = 500): List<LibraryItem> =
        withContext(Dispatchers.IO) {
            loadSeriesRailInstant(limit, this@CatalogRepository, railKey)
        }

    /**
     * Shared conversion from a movie row to a UI item. The key is "MOVIE:<streamId>" and
     * DisplayTextUtil adds the year to the title. A missing addedAt is replaced by the current
     * time at conversion, so such rows get a new value on every mapping.
     */
    internal fun MovieEntity.toMovieLibraryItem() = LibraryItem(
        key = "MOVIE:$streamId",
        type = ContentType.MOVIE,
        id = streamId,
        title = DisplayTextUtil.titleWithYear(name, year),
        posterUrl = posterUrl,
        tmdbId = tmdbId?.toInt(),
        year = year,
        rating = rating,
        overview = overview,
        addedAt = addedAt ?: System.currentTimeMillis(),
        containerExt = containerExt,
        metadataUpdatedAt = metadataUpdatedAt
    )

    /**
     * Series equivalent without a container extension, keyed "SERIES:<seriesId>".
     */
    internal fun SeriesEntity.toSeriesLibraryItem() = LibraryItem(
        key = "SERIES:$seriesId",
        type = ContentType.SERIES,
        id = seriesId,
        title = DisplayTextUtil.titleWithYear(name, year),
        posterUrl = posterUrl,
        tmdbId = tmdbId?.toInt(),
        year = year,
        rating = rating,
        overview = overview,
        addedAt = addedAt ?: System.currentTimeMillis(),
        metadataUpdatedAt = metadataUpdatedAt
    )

    /**
     * JvmName is required because this function and the member extension above would both compile
     * to a method named toMovieLibraryItem taking one MovieEntity. The plain form is the one
     * passed as a function reference in moviesFastRailPreview.
     */
    @JvmName("movieToLibraryItem")
    private fun toMovieLibraryItem(e: MovieEntity) = e.toMovieLibraryItem()

    /**
     * Same JVM name clash, avoided the same way for the series conversion.
     */
    @JvmName("seriesToLibraryItem")
    private fun toSeriesLibraryItem(e: SeriesEntity) = e.toSeriesLibraryItem()

    /**
     * Like toMovieLibraryItem, but it shows the provider's own title when one is stored and
     * non-blank, falling back to the cleaned name with its year.
     */
    internal fun MovieEntity.toMovieProviderVariantItem() = LibraryItem(
        key = "MOVIE:$streamId",
        type = ContentType.MOVIE,
        id = streamId,
        title = providerTitle?.trim()?.takeIf { it.isNotBlank() } ?: DisplayTextUtil.titleWithYear(name, year),
        posterUrl = posterUrl,
        tmdbId = tmdbId?.toInt(),
        year = year,
        rating = rating,
        overview = overview,
        addedAt = addedAt ?: System.currentTimeMillis(),
        containerExt = containerExt,
        metadataUpdatedAt = metadataUpdatedAt
    )

    /**
     * Series form of the provider-title variant.
     */
    internal fun SeriesEntity.toSeriesProviderVariantItem() = LibraryItem(
        key = "SERIES:$seriesId",
        type = ContentType.SERIES,
        id = seriesId,
        title = providerTitle?.trim()?.takeIf { it.isNotBlank() } ?: DisplayTextUtil.titleWithYear(name, year),
        posterUrl = posterUrl,
        tmdbId = tmdbId?.toInt(),
        year = year,
        rating = rating,
        overview = overview,
        addedAt = addedAt ?: System.currentTimeMillis(),
        metadataUpdatedAt = metadataUpdatedAt
    )

    /**
     * Every media type other than "series" becomes a movie. The id is a hash of media type, rail
     * key and cloud id, so the same cloud title in two rails yields two items. Keys start with
     * CLOUD_, which keeps them apart from provider keys.
     */
    internal fun CloudCatalogTitleEntity.toCloudLibraryItem(): LibraryItem {
        val type = if (mediaType == "series") ContentType.SERIES else ContentType.MOVIE
        val stableId = stableCloudLongId(mediaType, railKey, cloudId)
        return LibraryItem(
            key = "${if (mediaType == "series") "CLOUD_SERIES" else "CLOUD_MOVIE"}:$stableId",
            type = type,
            id = stableId,
            title = DisplayTextUtil.titleWithYear(title, year),
            posterUrl = posterUrl,
            tmdbId = tmdbId?.toInt(),
            year = year,
            rating = rating,
            overview = overview,
            addedAt = updatedAt
        )
    }

    /**
     * String.hashCode is fixed for a given string, so the id stays the same across runs. The Int
     * hash widened to Long is made non-negative and at least 1: -5 gives 5 and 0 gives 1.
     * Different strings can share a hash and so an id.
     */
    private fun stableCloudLongId(mediaType: String, railKey: String, cloudId: String): Long {
        val hash = "$mediaType|$railKey|$cloudId".hashCode().toLong()
        return if (hash == Long.MIN_VALUE) 1L else kotlin.math.abs(hash).coerceAtLeast(1L)
    }

    /**
     * Absolute http or https URLs, with the scheme checked case-insensitively, pass unchanged. A
     * relative path such as "/x.jpg" is appended to the TMDB w342 image base, and null or blank
     * gives null.
     */
    private fun tmdbPosterUrl(path: String?): String? {
        val p = path.orEmpty().trim()
        if (p.isBlank()) return null
        return if (p.startsWith("http://", true) || p.startsWith("https://", true)) p
        else "https://image.tmdb.org/t/p/w342$p"
    }

    /**
     * An empty result list or a limit of 0 or below returns at once without touching the database.
     */
    suspend fun resolveMoviesFromTmdb(results: List<TmdbResult>, limit: Int = 24): List<LibraryItem> {
        if (results.isEmpty() || limit <= 0) return emptyList()
        return withContext(Dispatchers.IO) {
            loadMoviesFromTmdb(limit, results, this@CatalogRepository)
        }
    }

    /**
     * Only an empty result list returns early here; the limit is applied inside
     * loadSeriesFromTmdb.
     */
    suspend fun resolveSeriesFromTmdb(results: List<TmdbResult>, limit: Int = 24): List<LibraryItem> {
        if (results.isEmpty()) return emptyList()
        return withContext(Dispatchers.IO) {
            loadSeriesFromTmdb(limit, results, this@CatalogRepository)
        }
    }

    /**
     * Maps stream id to the pair (name, poster URL) for the rows found. Ids with no row are absent
     * from the map, and an empty list skips the query.
     */
    suspend fun movieLiteByIds(ids: List<Long>): Map<Long, Pair<String, String>> {
        if (ids.isEmpty()) return emptyMap()
        return movies.liteByIds(ids).associate { it.streamId to (it.name to it.posterUrl) }
    }

    suspend fun seriesLiteByIds(ids: List<Long>): Map<Long, Pair<String, String>> {
        if (ids.isEmpty()) return emptyMap()
        return series.liteByIds(ids).associate { it.seriesId to (it.name to it.posterUrl) }
    }

    /**
     * Null when the row is missing or its title is rejected by the catalog filter.
     */
    suspend fun localMovieItemById(streamId: Long): LibraryItem? = withContext(Dispatchers.IO) {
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

    /**
     * Returns the row count for the type, after first importing never-loaded visible categories
     * when the table was empty.
     */
    suspend fun ensureNetflixLocalReady(type: CatalogType): Int = withContext(Dispatchers.IO) {
        ensureNetflixLocalReadyWork(type)
    }

    /**
     * Rail keys are the first element of each pair in CloudRailRepository.movieRails, with blank
     * keys dropped. They serve as the fallback when the manifest lists no movie rails, and as the
     * rails rebuilt by rebuildMatchedDiscoveryRailsFromCloudCatalog.
     */
    fun allowedCloudMovieRailKeys(): List<String> =
        com.example.tviptv.cloud.CloudRailRepository.movieRails
            .map { it.first }
            .filter { it.isNotBlank() }

    fun allowedCloudSeriesRailKeys(): List<String> =
        com.example.tviptv.cloud.CloudRailRepository.seriesRails
            .map { it.first }
            .filter { it.isNotBlank() }

    /**
     * Passes the force flag straight through; the result is the number of cloud titles written.
     */
    suspend fun syncDiscoveryRailsIfNeeded(force: Boolean = false): Int =
        preloadFullCloudCatalog(force)

    // Preloads the whole cloud catalog: bootstrap first, otherwise every movie and series rail
    // from the discovery manifest (or the allowed rail keys when the manifest lists none).
    suspend fun preloadFullCloudCatalog(force: Boolean): Int = withContext(Dispatchers.IO) {
        // Returns 0 at once when the cloud is disabled in the config.
        if (!IptvCloudConfig.ENABLED) return@withContext 0
        val cloud = IptvCloudClient.api(context.applicationContext)
        // A bootstrap that saved titles ends the preload; the manifest and per-rail fetches only
        // run when it saved nothing.
        val quick = preloadCloudBootstrap(cloud, force)
        if (quick > 0) return@withContext quick
        // A failed manifest request becomes null, and the preload continues with the allowed rail
        // keys. Only a manifest that arrives with ok set to false stops it.
        val manifest = runCatching {
            cloud.discoveryManifest(IptvCloudConfig.APP_KEY)
        }.getOrNull()
        if (manifest != null && !manifest.ok) return@withContext 0
        val version = manifest?.version.orEmpty()
        // Counts the cloud titles stored before this run. A non-zero value still stamps the sync
        // time below, even when every rail was skipped.
        val manifestCount = runCatching { cloudTitles.countAll() }.getOrDefault(0)

        val rails = manifest?.rails
        val movieKeys = rails?.movie.orEmpty()
            .filter { it.key.isNotBlank() }
            .map { it.key to it.count }
        val seriesKeys = rails?.series.orEmpty()
            .filter { it.key.isNotBlank() }
            .map { it.key to it.count }
        // Manifest counts become the expected rail sizes. Fallback keys use 0, which means any
        // cached row is enough to skip that rail unless forced.
        val movieRails = if (movieKeys.isNotEmpty()) movieKeys else allowedCloudMovieRailKeys().map { it to 0 }
        val seriesRails = if (seriesKeys.isNotEmpty()) seriesKeys else allowedCloudSeriesRailKeys().map { it to 0 }

        var total = 0
        for ((key, expected) in movieRails) {
            total += preloadOneCloudRail(cloud, "movie", key, expected, force)
        }
        for ((key, expected) in seriesRails) {
            total += preloadOneCloudRail(cloud, "series", key, expected, force)
        }
        if (total > 0 || manifestCount > 0) {
            // Without a manifest version, the current time serves as the version label. Both keys
            // written here have the same strings as the bootstrap keys, so this stamp also keeps
            // preloadCloudBootstrap from fetching again for 48 hours.
            val versionLabel = version.ifBlank { System.currentTimeMillis().toString() }
            meta.put(CatalogMetaEntity(KEY_DISCOVERY_MANIFEST_VERSION, versionLabel))
            meta.put(CatalogMetaEntity(KEY_DISCOVERY_LAST_SYNC_MS, System.currentTimeMillis().toString()))
        }
        total
    }

    // Fetches the discovery bootstrap unless cached rows exist and the last sync is still fresh.
    // Returns the number of titles saved.
    private suspend fun preloadCloudBootstrap(
        cloud: IptvCloudApi,
        force: Boolean,
    ): Int {
        // A count that fails is treated as no rows, which leads to a fetch.
        val hasRows = runCatching { cloudTitles.countAll() > 0 }.getOrElse { false }
        val lastSyncMs = meta.get(KEY_DISCOVERY_LAST_SYNC)?.toLongOrNull() ?: 0L
        val ttlFresh = (System.currentTimeMillis() - lastSyncMs) < TTL_48H

        // Skips only when the call is not forced, rows exist and the last sync is under 48 hours
        // old; if any one of these is missing, the request is made.
        if (!force && hasRows && ttlFresh) return 0

        // Network or parsing failures become null and return 0, so the caller goes on to per-rail
        // loading.
        val response = runCatching {
            cloud.discoveryBootstrap(IptvCloudConfig.APP_KEY, CLOUD_BOOTSTRAP_RAIL_LIMIT)
        }.getOrNull() ?: return 0

        if (!response.ok) return 0

        val movieRails = response.rails?.movie.orEmpty()
        val seriesRails = response.rails?.series.orEmpty()
        if (movieRails.isEmpty() && seriesRails.isEmpty()) return 0

        val savedMovies = saveBootstrapRails(
            mediaType = "movie",
            rails = movieRails,
        )
        val savedSeries = saveBootstrapRails(
            mediaType = "series",
            rails = seriesRails,
        )
        val total = savedMovies + savedSeries
        // Nothing is stamped when no entity survived conversion, so the next call tries again.
        if (total <= 0) return total

        // A blank or missing manifest version is replaced by the current time in milliseconds.
        meta.put(
            CatalogMetaEntity(
                key = KEY_DISCOVERY_VERSION,
                value = response.manifest?.version?.ifBlank { System.currentTimeMillis().toString() }
                    ?: System.currentTimeMillis().toString(),
            ),
        )
        meta.put(
            CatalogMetaEntity(
                key = KEY_DISCOVERY_LAST_SYNC,
                value = System.currentTimeMillis().toString(),
            ),
        )
        return total
    }

    // Stores each non-blank rail's items; returns the number of entities written.
    private suspend fun saveBootstrapRails(
        mediaType: String,
        rails: List<CloudDiscoveryRailBundle>,
    ): Int {
        var inserted = 0
        val now = System.currentTimeMillis()
        rails.forEach { rail ->
            val railKey = rail.key.trim()
            if (railKey.isBlank()) return@forEach
            // Positions come from the index in the response before invalid items are dropped, so
            // dropping the second of three items stores sort orders 1 and 3.
            val entities = rail.items.mapIndexedNotNull { idx, cloudItem ->
                cloudItem.toCloudCatalogTitleEntity(
                    mediaType = mediaType,
                    railKey = railKey,
                    position = idx + 1,
                    now = now,
                )
            }
            if (entities.isEmpty()) return@forEach
            // Compares against this rail's cached rows only. With 100 cached, 50 or more incoming
            // items allow replacement and 49 do not.
            val cachedCount = cloudTitles.countRail(mediaType, railKey)
            val shouldReplaceRail = canReplaceCachedRows(
                cachedCount = cachedCount,
                incomingCount = entities.size,
            )
            // Each rail is written in its own transaction, so a failure in one rail leaves rails
            // already written in place.
            db.withTransaction {
                saveBootstrapRails(shouldReplaceRail, mediaType, railKey, entities)
            }
            // Counts the entities sent for writing, whether they replaced cached rows or were
            // merged into them.
            inserted += entities.size
        }
        return inserted
    }

    /**
     * Fetches one rail of up to 120 titles unless forced or the cache already covers it. With
     * expected 50 and 40 cached, it fetches. With expected 50 and 60 cached, or expected 0 and any
     * cached row, it skips.
     */
    private suspend fun preloadOneCloudRail(
        cloud: IptvCloudApi,
        mediaType: String,
        railKey: String,
        expectedCount: Int,
        force: Boolean,
    ): Int {
        val cached = runCatching { cloudTitles.countRail(mediaType, railKey) }.getOrDefault(0)
        if (!force && cached > 0 && (expectedCount <= 0 || cached >= expectedCount)) return 0
        val response = runCatching {
            cloud.discoveryRail(
                appKey = IptvCloudConfig.APP_KEY,
                mediaType = mediaType,
                railKey = railKey,
                limit = CLOUD_RAIL_FETCH_LIMIT,
            )
        }.getOrNull()
        val items = response?.items.orEmpty()
        // A null response, ok set to false or an empty item list leaves the cache untouched and
        // reports 0.
        if (response == null || !response.ok || items.isEmpty()) return 0
        val now = System.currentTimeMillis()
        val entities = items.mapIndexedNotNull { index, item ->
            item.toCloudCatalogTitleEntity(
                mediaType = mediaType,
                railKey = railKey,
                position = index + 1,
                now = now,
            )
        }
        if (entities.isEmpty()) return 0
        // Replacement follows the half-size rule against the cached count read before the fetch.
        val allowReplace = canReplaceCachedRows(cached, entities.size)
        db.withTransaction {
            preloadOneCloudRailBody(allowReplace, mediaType, railKey, entities)
        }
        return entities.size
    }

    /**
     * Returns null for items without a usable title: no non-blank source title, a bad or filtered
     * cleaned title, or a blank search key.
     */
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
        // Falls back to the raw title when parsing leaves nothing.
        val normalized = parsed.cleanTitle.ifBlank { providerTitle }
        if (normalized.isBlank() || MediaTitleNormalizer.isBadDisplayTitle(normalized)) return null
        if (MediaCatalogFilter.shouldSkipTitle(normalized)) return null
        val normalizedKey = MediaTitleNormalizer.normalizedSearchKey(normalized)
        if (normalizedKey.isBlank()) return null
        val safeTmdbId = tmdbId?.takeIf { it > 0L }
        val safeImdbId = imdbId?.trim()?.takeIf { it.isNotBlank() }
        // Canonical key preference: a positive TMDB id gives a key like "tmdb:603"; otherwise a
        // non-blank IMDb id is used; otherwise rail key, position and the search key's hash. That
        // last form changes when the item moves to another position.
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

    /**
     * Loads every movie once and builds three lookups. byTmdb comes from toMap, so the last row
     * with a given TMDB id wins; byTitle and byTitleYear use putIfAbsent, so the first row in DAO
     * order wins. Title-year keys look like "lordofrings#2001" and are only made for years
     * 1900–2100.
     */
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
            movie.year?.takeIf { it in 1900..2100 }?.let { year ->
                byTitleYear.putIfAbsent("$key#$year", movie)
            }
        }
        return MovieDiscoveryIndex(byTmdb, byTitleYear, byTitle)
    }

    /**
     * Same three maps for series. Here the title map is filled with an explicit containsKey check,
     * which gives the same first-wins rule as putIfAbsent.
     */
    private suspend fun buildSeriesDiscoveryIndex(): SeriesDiscoveryIndex {
        val rows = series.listAllForSync()
            .filter { !MediaCatalogFilter.shouldSkipTitle(it.name) }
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
        // Positions count matched items only, so the stored rail runs 1, 2, 3 without gaps even
        // when some cloud items have no local match.
        var position = 0
        for (item in items) {
            val match = matchMovieDiscoveryItem(item, index) ?: continue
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
            // Each matched movie also takes the cloud item's title, poster and other details.
            applyMovieDiscoveryMetadata(match, item, now)
        }
        // The old rail is cleared even when no item matched, so an unmatched rail ends up empty.
        discoveryRails.clearRail("movie", railKey)
        if (rows.isNotEmpty()) discoveryRails.upsertAll(rows)
        return rows.size
    }

    /**
     * Series counterpart of syncMovieDiscoveryRail, with the same gap-free positions and the same
     * clear-then-insert order.
     */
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

    /**
     * Tries the positive TMDB id first. Then, for each candidate title in order, it tries title
     * plus year (only for years 1900–2100) and then the title alone; the first hit in that order
     * wins.
     */
    private suspend fun matchMovieDiscoveryItem(
        item: CloudRailItem,
        index: MovieDiscoveryIndex,
    ): MovieEntity? {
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

    // Tries the TMDB id first, then title+year and title keys from the index,
    // and finally a full-text lookup for each discovery title.
    private suspend fun matchSeriesDiscoveryItem(
        item: CloudRailItem,
        index: SeriesDiscoveryIndex,
    ): SeriesEntity? {
        item.tmdbId?.takeIf { it > 0 }?.let { tmdbId ->
            index.byTmdb[tmdbId]?.let { return it }
        }
        for (title in discoveryTitles(item)) {
            val key = matchTitleKey(title)
            if (key.isBlank()) continue
            item.year?.takeIf { it in 1900..2100 }?.let { year ->
                index.byTitleYear["$key#$year"]?.let { return it }
            }
            index.byTitle[key]?.let { return it }
        }
        for (title in discoveryTitles(item)) {
            val fts = ftsQuery(title)
            if (fts.isBlank()) continue
            series.findFirstByFts(fts)?.let { return it }
        }
        return null
    }

    /**
     * Builds a compact ASCII key. Accents are removed through NFD, the text is lower-cased, &
     * becomes "and", the words the, a, an, part and pt are removed, and then every run of
     * non-alphanumeric characters is deleted. "The Lord of the Rings" becomes "lordofrings". A
     * title in a non-Latin script loses every letter and gives an empty key, as do bad or filtered
     * titles, and callers treat an empty key as no key.
     */
    private fun matchTitleKey(raw: String): String {
        val parsed = MediaTitleNormalizer.parse(raw)
        val cleaned = parsed.cleanTitle.ifBlank { raw }
        if (MediaTitleNormalizer.isBadDisplayTitle(cleaned)) return ""
        if (MediaCatalogFilter.shouldSkipTitle(cleaned)) return ""
        val ascii = Normalizer.normalize(cleaned, Normalizer.Form.NFD)
            .replace("\\p{Mn}+".toRegex(), "")
            .lowercase()
            .replace("&", " and ")
            .replace("\\b(the|a|an)\\b".toRegex(), " ")
            .replace("\\b(part|pt)\\b".toRegex(), " ")
            .replace("[^a-z0-9]+".toRegex(), "")
        return ascii.trim()
    }

    /**
     * The first candidate title, or null when none survives.
     */
    private fun discoveryTitle(item: CloudRailItem): String? =
        discoveryTitles(item).firstOrNull()

    /**
     * Candidate titles in the order title, originalTitle, providerTitle, catalogTitle, each
     * cleaned by the normalizer. Bad or filtered ones are dropped, and the LinkedHashSet keeps the
     * first copy of duplicates in that order.
     */
    private fun discoveryTitles(item: CloudRailItem): List<String> {
        val out = LinkedHashSet<String>()
        listOf(item.title, item.originalTitle, item.providerTitle, item.catalogTitle)
            .forEach { raw ->
                val value = raw?.trim().orEmpty()
                if (value.isBlank()) return@forEach
                val cleaned = MediaTitleNormalizer.parse(value).cleanTitle.ifBlank { value }
                if (cleaned.isNotBlank() &&
                    !MediaTitleNormalizer.isBadDisplayTitle(cleaned) &&
                    !MediaCatalogFilter.shouldSkipTitle(cleaned)
                ) {
                    out += cleaned
                }
            }
        return out.toList()
    }

    /**
     * Writes the cloud details onto the matched movie. The title falls back to the existing name
     * and the year to the existing year, while the other fields are passed as null when the cloud
     * value is blank or not positive.
     */
    private suspend fun applyMovieDiscoveryMetadata(
        match: MovieEntity,
        item: CloudRailItem,
        now: Long,
    ) {
        val display = discoveryTitle(item)
            ?.takeIf { it.isNotBlank() && !MediaTitleNormalizer.isBadDisplayTitle(it) }
        movies.updateMetadata(
            streamId = match.streamId,
            name = display ?: match.name,
            posterUrl = item.poster?.trim()?.takeIf { it.isNotBlank() },
            year = item.year?.takeIf { it in 1900..2100 } ?: match.year,
            tmdbId = item.tmdbId?.takeIf { it > 0 },
            overview = item.overview?.trim()?.takeIf { it.isNotBlank() },
            rating = item.rating?.takeIf { it > 0.0 },
            backdropUrl = item.backdrop?.trim()?.takeIf { it.isNotBlank() },
            updatedAt = now,
            metadataUpdatedAt = now,
        )
    }

    /**
     * Series form of the discovery metadata update, with the same fallbacks for name and year.
     */
    private suspend fun applySeriesDiscoveryMetadata(
        match: SeriesEntity,
        item: CloudRailItem,
        now: Long,
    ) {
        val display = discoveryTitle(item)
            ?.takeIf { it.isNotBlank() && !MediaTitleNormalizer.isBadDisplayTitle(it) }
        series.updateMetadata(
            seriesId = match.seriesId,
            name = display ?: match.name,
            posterUrl = item.poster?.trim()?.takeIf { it.isNotBlank() },
            year = item.year?.takeIf { it in 1900..2100 } ?: match.year,
            tmdbId = item.tmdbId?.takeIf { it > 0 },
            overview = item.overview?.trim()?.takeIf { it.isNotBlank() },
            rating = item.rating?.takeIf { it > 0.0 },
            backdropUrl = item.backdrop?.trim()?.takeIf { it.isNotBlank() },
            updatedAt = now,
            metadataUpdatedAt = now,
        )
    }

    /**
     * Cria trilhos de descoberta usando o catálogo da nuvem, casado com os títulos locais.
     * Filmes e séries: lê até 200 títulos da nuvem por trilho.
     * Retorna o total de entradas gravadas.
     */
    suspend fun rebuildMatchedDiscoveryRailsFromCloudCatalog(): Int = withContext(Dispatchers.IO) {
        var inserted = 0
        val now = System.currentTimeMillis()

        // Filmes
        val movieIndex = buildMovieDiscoveryIndex()
        // The index is built once before this loop, so a movie renamed by one rail's metadata
        // update still matches later rails under its old title key.
        for (rail in allowedCloudMovieRailKeys()) {
            // The fetch limit (120) raised to the read limit always gives 200, so each rail reads at
            // most 200 cloud rows.
            val cloudRows = cloudTitles.listRail("movie", rail, CLOUD_RAIL_FETCH_LIMIT.coerceAtLeast(CLOUD_RAIL_READ_LIMIT))
            val entities = mutableListOf<DiscoveryRailEntity>()
            var pos = 0
            for (cloud in cloudRows) {
                val movie = matchMovieCloudTitle(cloud, movieIndex) ?: continue
                // Positions count matches only, so each rebuilt rail is numbered 1..n without
                // gaps, in the order listRail returns.
                pos++
                entities.add(
                    DiscoveryRailEntity(
                        "movie",
                        rail,
                        movie.streamId,
                        pos,
                        cloud.tmdbId?.takeIf { it > 0L },
                        now
                    )
                )
                // Aplica os metadados do título da nuvem ao filme local.
                applyMovieCloudTitleMetadata(movie, cloud, now)
            }
            // The rail is cleared even with no matches, so it afterwards holds only the current
            // matches.
            discoveryRails.clearRail("movie", rail)
            if (entities.isNotEmpty()) discoveryRails.upsertAll(entities)
            inserted += entities.size
        }

        // Séries
        val seriesIndex = buildSeriesDiscoveryIndex()
        for (rail in allowedCloudSeriesRailKeys()) {
            val cloudRows = cloudTitles.listRail("series", rail, CLOUD_RAIL_FETCH_LIMIT.coerceAtLeast(CLOUD_RAIL_READ_LIMIT))
            val entities = mutableListOf<DiscoveryRailEntity>()
            var pos = 0
            for (cloud in cloudRows) {
                val series = matchSeriesCloudTitle(cloud, seriesIndex) ?: continue
                pos++
                entities.add(
                    DiscoveryRailEntity(
                        "series",
                        rail,
                        series.seriesId,
                        pos,
                        cloud.tmdbId?.takeIf { it > 0L },
                        now
                    )
                )
                applySeriesCloudTitleMetadata(series, cloud, now)
            }
            discoveryRails.clearRail("series", rail)
            if (entities.isNotEmpty()) discoveryRails.upsertAll(entities)
            inserted += entities.size
        }

        // The rebuild time is stored even when no rail received rows.
        meta.put(CatalogMetaEntity(KEY_PROVIDER_CLOUD_FILTER_LAST, now.toString()))
        inserted
    }

    // Match order: TMDB id, then title + year, then title alone, then full-text search.
    private suspend fun matchMovieCloudTitle(
        row: CloudCatalogTitleEntity,
        index: MovieDiscoveryIndex,
    ): MovieEntity? {
        val tmdb = row.tmdbId?.takeIf { it > 0 }
        if (tmdb != null) index.byTmdb[tmdb]?.let { return it }

        // Uses two keys: the stored normalized title and the title key computed again. linkedSetOf
        // removes the second when both are equal, and blank keys are skipped.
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

        // Only the stored title goes to full-text search, unlike the rail matcher, which tries
        // every candidate title.
        val fts = ftsQuery(row.title)
        if (fts.isBlank()) return null
        return movies.findFirstByFts(fts)
    }

    /**
     * Series version of matchMovieCloudTitle, in the same order: TMDB id, title plus year, title,
     * full-text search.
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

    /**
     * Copies the stored cloud row onto the movie. Title and year fall back to the movie's own
     * values when the cloud value is unusable.
     */
    private suspend fun applyMovieCloudTitleMetadata(
        match: MovieEntity,
        row: CloudCatalogTitleEntity,
        now: Long,
    ) {
        movies.updateMetadata(
            streamId = match.streamId,
            name = row.title.takeIf { it.isNotBlank() && !MediaTitleNormalizer.isBadDisplayTitle(it) } ?: match.name,
            posterUrl = row.posterUrl,
            year = row.year?.takeIf { it in 1900..2100 } ?: match.year,
            tmdbId = row.tmdbId?.takeIf { it > 0L },
            overview = row.overview,
            rating = row.rating?.takeIf { it > 0.0 },
            backdropUrl = row.backdropUrl,
            updatedAt = now,
            metadataUpdatedAt = now,
        )
    }

    private suspend fun applySeriesCloudTitleMetadata(
        match: SeriesEntity,
        row: CloudCatalogTitleEntity,
        now: Long,
    ) {
        series.updateMetadata(
            seriesId = match.seriesId,
            name = row.title.takeIf { it.isNotBlank() && !MediaTitleNormalizer.isBadDisplayTitle(it) } ?: match.name,
            posterUrl = row.posterUrl,
            year = row.year?.takeIf { it in 1900..2100 } ?: match.year,
            tmdbId = row.tmdbId?.takeIf { it > 0L },
            overview = row.overview,
            rating = row.rating?.takeIf { it > 0.0 },
            backdropUrl = row.backdropUrl,
            updatedAt = now,
            metadataUpdatedAt = now,
        )
    }

    /**
     * Reads the category's channels and drops names rejected by the live filter. When nothing is
     * left, one freshness check runs and the list is read again. If the cache had rows that were
     * all filtered out and is still fresh, nothing is fetched again and the result stays empty.
     */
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
                        posterUrl = e.logoUrl,
                    )
                }

        var out = load()
        if (out.isEmpty()) {
            ensureCategoryFresh(CatalogType.LIVE, categoryId)
            out = load()
        }
        return out
    }

    suspend fun liveChannelById(streamId: Long): LibraryItem? {
        ensureCategoryFresh(CatalogType.LIVE, 0)
        return withContext(Dispatchers.IO) {
            live.getById(streamId)?.let { e ->
                LibraryItem(
                    key = "LIVE:${e.streamId}",
                    type = ContentType.LIVE,
                    id = e.streamId,
                    title = e.name,
                    posterUrl = e.logoUrl,
                )
            }
        }
    }

    /**
     * Duplicate ids are removed before the query, and ids without a channel are absent from the
     * map.
     */
    suspend fun liveLiteByIds(ids: List<Long>): Map<Long, Pair<String, String?>> =
        withContext(Dispatchers.IO) {
            if (ids.isEmpty()) return@withContext emptyMap()
            live.getByIds(ids.distinct()).associate { ch -> ch.streamId to (ch.name to ch.logoUrl) }
        }

    /**
     * The query is trimmed, and a blank one gives an empty list. Items use the same MOVIE:,
     * SERIES: and LIVE: keys as the other mappers, but the title is the stored name without the
     * year suffix.
     */
    suspend fun searchProviderCatalog(
        type: CatalogType,
        query: String,
        limit: Int = 120,
    ): List<LibraryItem> =
        withContext(Dispatchers.IO) {
            val q = query.trim()
            if (q.isEmpty()) return@withContext emptyList()
            when (type) {
                CatalogType.MOVIE ->
                    movies.searchByTitle(q, limit).map { m ->
                        LibraryItem(
                            key = "MOVIE:${m.streamId}",
                            type = ContentType.MOVIE,
                            id = m.streamId,
                            title = m.name,
                            posterUrl = m.poster,
                        )
                    }
                CatalogType.SERIES ->
                    series.searchByTitle(q, limit).map { s ->
                        LibraryItem(
                            key = "SERIES:${s.seriesId}",
                            type = ContentType.SERIES,
                            id = s.seriesId,
                            title = s.name,
                            posterUrl = s.cover,
                        )
                    }
                CatalogType.LIVE ->
                    live.searchByName(q, limit).map { ch ->
                        LibraryItem(
                            key = "LIVE:${ch.streamId}",
                            type = ContentType.LIVE,
                            id = ch.streamId,
                            title = ch.name,
                            posterUrl = ch.logoUrl,
                        )
                    }
            }
        }

    // Rebuilds the live channel search index from the provider when it is empty or older than TTL_48H.
    internal suspend fun ensureLiveProviderSearchIndex() {
        val now = System.currentTimeMillis()
        val last = meta.get(KEY_LIVE_SEARCH_INDEX_REFRESH)?.toLongOrNull() ?: 0L
        // The index is left as it is when any channel exists and the stamp is under 48 hours old.
        if (live.countAll() > 0 && now - last <= TTL_48H) return

        ensureCategoriesLoaded(CatalogType.LIVE)
        // Name lookup covers every stored live category, while visibleIds applies the whitelist.
        val categoryNames = cats.list(CatalogType.LIVE).associate { it.categoryId to it.name }
        val visibleIds = visibleCategoryEntities(CatalogType.LIVE).mapTo(HashSet()) { it.categoryId }

        // Channels in hidden categories are skipped; uncategorized channels are always kept.
        val entities = provider.liveStreamsAll().mapNotNull { item ->
            val categoryId = item.categoryId?.toLongOrNull() ?: 0L
            // A missing or non-numeric category id becomes 0. When no category is visible, the
            // check keeps every channel.
            if (categoryId > 0L && visibleIds.isNotEmpty() && categoryId !in visibleIds) {
                null
            } else {
                item.toLiveEntity(categoryId, categoryNames[categoryId])
            }
        }
        // An empty provider result leaves the stamp unset, so the next call tries again.
        if (entities.isEmpty()) return

        // Writes the channels in chunks of 1200 rows per upsert.
        for (chunk in entities.chunked(1200)) {
            live.upsertAll(chunk)
        }
        meta.put(CatalogMetaEntity(KEY_LIVE_SEARCH_INDEX_REFRESH, now.toString()))
    }

    /**
     * Live has nothing to import here. Categories come from the visible set, or from every usable
     * one when nothing is visible. Those whose per-category stamp is missing, not a number or 0
     * are imported without clearing, and the local-catalog stamp records the run.
     */
    private suspend fun importMissingSelectedMediaCategories(type: CatalogType): LocalCatalogBuildResult {
        if (type != CatalogType.MOVIE && type != CatalogType.SERIES) return LocalCatalogBuildResult(type)
        val categories = visibleCategoryEntities(type).ifEmpty { allVisibleCategoryEntities(type) }
        if (categories.isEmpty()) return LocalCatalogBuildResult(type)
        val missing = categories.filter { cat ->
            (meta.get(catKey(type, cat.categoryId))?.toLongOrNull() ?: 0L) <= 0L
        }
        // When every category already has a stamp, the result reports the category count with no
        // items and no failures, and nothing is fetched.
        if (missing.isEmpty()) return LocalCatalogBuildResult(type, categories.size, 0, 0)
        val result = importLocalMediaCategories(type, missing, false, null)
        val now = System.currentTimeMillis()
        meta.put(CatalogMetaEntity(localCatalogKey(type), now.toString()))
        return result
    }

    /**
     * Marks the local catalog as unbuilt, then imports every stored category of the type, loading
     * the category list first when none is stored. Live returns an empty result.
     */
    suspend fun rebuildLocalMediaCatalog(
        type: CatalogType,
        forceClear: Boolean = true,
        onProgress: ((loadedCategories: Int, totalCategories: Int, totalItems: Int) -> Unit)? = null,
    ): LocalCatalogBuildResult = withContext(Dispatchers.IO) {
        if (type == CatalogType.LIVE) return@withContext LocalCatalogBuildResult(type, 0, 0, 0)
        invalidate(type)

        // The stored list is used as it is whenever it is non-empty; ensureCategoriesLoaded only
        // runs when it is empty.
        val categories = cats.list(type)
        val loadCategories = categories.ifEmpty {
            ensureCategoriesLoaded(type)
            cats.list(type)
        }
        if (loadCategories.isEmpty()) return@withContext LocalCatalogBuildResult(type, 0, 0, 0)

        importLocalMediaCategories(
            type,
            loadCategories,
            false,
            onProgress,
        )
    }

    suspend fun bootstrapLocalMediaCatalogQuick(
        type: CatalogType,
        maxCategories: Int = Int.MAX_VALUE,
        minItems: Int = 0,
        onProgress: ((loadedCategories: Int, totalCategories: Int, totalItems: Int) -> Unit)? = null,
    ): LocalCatalogBuildResult {
        // The whole catalog is rebuilt without clearing; maxCategories and minItems are not used.
        return rebuildLocalMediaCatalog(
            type = type,
            forceClear = false,
            onProgress = onProgress,
        )
    }

    // Local catalog import: imports each category by type, reports progress and, when asked,
    // clears entries that belong to none of the imported categories. The bulk provider import
    // is disabled in Instant Provider Mode.
    private suspend fun importLocalMediaCategories(
        type: CatalogType,
        categories: List<CategoryEntity>,
        forceClear: Boolean,
        onProgress: ((Int, Int, Int) -> Unit)?,
    ): LocalCatalogBuildResult {
        // One start time is shared by every category in the run, so all imported rows and stamps
        // carry the same value.
        val now = System.currentTimeMillis()
        val total = categories.size
        if (total == 0) return LocalCatalogBuildResult(type, 0, 0, 0)

        var done = 0
        var items = 0
        var failed = 0
        // Categories are imported one after another. A failing category is counted and logged, and
        // the loop goes on. Progress fires in finally: with three categories where the second
        // fails, the calls are (1,3,a), (2,3,a) and (3,3,a+c).
        categories.forEach { category ->
            try {
                val imported = when (type) {
                    CatalogType.MOVIE -> importMovieCategoryLocal(category, now, forceClear)
                    CatalogType.SERIES -> importSeriesCategoryLocal(category, now, forceClear)
                    CatalogType.LIVE -> 0
                }
                items += imported
            } catch (error: Throwable) {
                failed++
                Log.w(TAG, "Local catalog import failed type=$type cat=${category.categoryId}", error)
            } finally {
                done++
                onProgress?.invoke(done, total, items)
            }
        }

        if (forceClear) {
            // Only positive ids count. With none left, the clear step is skipped and no rows are
            // removed.
            val keepIds = categories.map { it.categoryId }.filter { it > 0 }
            if (keepIds.isEmpty()) return LocalCatalogBuildResult(type, total, items, failed)
            when (type) {
                CatalogType.MOVIE -> movies.clearExceptCategories(keepIds)

                CatalogType.SERIES -> series.clearExceptCategories(keepIds)

                CatalogType.LIVE -> Unit
            }
        }

        return LocalCatalogBuildResult(type, total, items, failed)
    }

    private suspend fun tryImportProviderCatalogBulk(
        type: CatalogType,
        categories: List<CategoryEntity>,
        forceClear: Boolean,
        now: Long,
        onProgress: ((Int, Int, Int) -> Unit)?,
    ): LocalCatalogBuildResult? {
        if (type != CatalogType.MOVIE && type != CatalogType.SERIES) return null

        val categoryIds = categories.map { it.categoryId }.filter { it > 0 }.toSet()
        val categoryNamesById = categories.associate { it.categoryId to it.name }

        Log.i(TAG, "Bulk provider import disabled in Instant Provider Mode type=$type")
        return null
    }

    /**
     * Full JSON import: one VOD all-streams request, then categories and movies are stored in bulk.
     * Returns null when the response yields no usable movies.
     */
    private suspend fun importAllMoviesFromProviderJson(
        vodCategories: List<CategoryEntity>,
        selectedVodCategoryIds: Set<Long>,
        vodCategoryNameHints: Map<Long, String>,
        changed: Boolean,
        now: Long,
        onProgress: ((Int, Int, Int) -> Unit)?
    ): LocalCatalogBuildResult? {
        val rawItems = provider.vodStreamsAll()
        if (rawItems.isEmpty()) return null
        // A list in which no item has a numeric category id is treated like an empty response.
        if (rawItems.all { it.categoryId?.trim()?.toLongOrNull() == null }) return null

        // The category selection is not applied; every provider category is imported.
        val useFilter = false

        // Existing rows are read so that their metadata survives the import.
        val oldMovieMetaMap: Map<Long, MovieEntity> =
            if (changed && movies.countAll() <= 0) {
                // Reading old rows is skipped only when the import replaces everything and the
                // table is already empty.
                emptyMap()
            } else {
                movies.listAllForSync().associateBy { it.streamId }
            }

        // Starts from the known categories. Ids seen only in the stream list are added with a name
        // from the hints, from the stored row, or from a localized label built from the id.
        val categoryRows = LinkedHashMap<Long, CategoryEntity>()
        vodCategories.forEach { categoryRows[it.categoryId] = it }

        // The initial capacity is capped at 20,000 entries; the list still grows past that when
        // needed.
        val entities = ArrayList<MovieEntity>(rawItems.size.coerceAtMost(20000))
        for (item in rawItems) {
            val catId = item.categoryId?.trim()?.toLongOrNull() ?: continue
            if (catId <= 0L) continue
            if (useFilter && !selectedVodCategoryIds.contains(catId)) continue

            val displayName =
                vodCategoryNameHints[catId]
                    ?: categoryRows[catId]?.name
                    ?: uiText(context, R.string.runtime_movies_value, catId)

            categoryRows.putIfAbsent(catId, CategoryEntity(CatalogType.MOVIE, catId, displayName, now))

            val baseEntity = item.toMovieEntity(catId, now, displayName) ?: continue
            entities += baseEntity.withPreservedMetadata(oldMovieMetaMap[baseEntity.streamId])
        }

        if (entities.isEmpty()) return null

        // Categories whose names the filter rejects are not stored, although their movies are.
        val catRows =
            categoryRows.values.filter {
                !MediaCatalogFilter.shouldSkipCategory(it.name)
            }
        if (catRows.isNotEmpty()) cats.upsertAll(catRows)

        // With changed set, every movie row is removed before the new rows are written.
        if (changed) movies.clearAll()

        entities.chunked(1200).forEach { movies.upsertAll(it) }

        val catIds = entities.map { it.categoryId }.distinct()
        if (changed && catIds.isNotEmpty()) {
            movies.clearExceptCategories(catIds)
        }
        // Every imported category gets a fresh per-category stamp, so ensureCategoryFresh treats
        // it as current for 48 hours.
        catIds.forEach { meta.put(CatalogMetaEntity(catKey(CatalogType.MOVIE, it), now.toString())) }

        // Progress is reported once, with all categories done.
        onProgress?.invoke(catIds.size, catIds.size, entities.size)

        Log.i(
            TAG,
            "Imported full provider VOD JSON categories=${catIds.size} items=${entities.size}"
        )
        return LocalCatalogBuildResult(
            CatalogType.MOVIE,
            catIds.size,
            entities.size,
            0
        )
    }

    /**
     * Series counterpart of the full JSON import. One all-series request is made; missing
     * categories are created with a name from the hints, the stored row or a localized label;
     * metadata of existing rows is kept; then categories, rows and per-category stamps are
     * written. Returns null when nothing usable arrives.
     */
    private suspend fun importAllSeriesFromProviderJson(
        categories: List<CategoryEntity>,
        allowedCategoryIds: Set<Long>,
        categoryNamesById: Map<Long, String>,
        replaceAll: Boolean,
        now: Long,
        onProgress: ((Int, Int, Int) -> Unit)?
    ): CatalogRepository.LocalCatalogBuildResult? {
        val items = provider.seriesAll()
        if (items.isEmpty() || items.none { it.categoryId?.trim()?.toLongOrNull() != null }) return null
        // Filtering against allowedCategoryIds is disabled.
        val restrictToAllowed = false
        // Old rows are skipped only when replacing everything into an empty table.
        val oldById = if (replaceAll && series.countAll() <= 0) emptyMap() else series.listAllForSync().associateBy { it.seriesId }
        val categoryById = categories.associateBy { it.categoryId }.toMutableMap()
        val mappedItems = ArrayList<SeriesEntity>(minOf(items.size, 20_000))
        items.forEach { item ->
            val categoryId = item.categoryId
                ?.trim()
                ?.toLongOrNull()
                ?.takeIf { it > 0L }
                ?: return@forEach
            if (restrictToAllowed && categoryId !in allowedCategoryIds) return@forEach
            val name = categoryNamesById[categoryId]
                ?: categoryById[categoryId]?.name
                ?: uiText(context, R.string.runtime_series_value, categoryId)
            if (categoryId !in categoryById) {
                categoryById[categoryId] = CategoryEntity(CatalogType.SERIES, categoryId, name, now)
            }
            toSeriesEntity(item, categoryId, now, name)?.let { item ->
                mappedItems += item.withPreservedMetadata(oldById[item.seriesId])
            }
        }
        if (mappedItems.isEmpty()) return null
        val reachableCategories = categoryById.values.filterNot { MediaCatalogFilter.shouldSkipCategory(it.name) }
        if (reachableCategories.isNotEmpty()) cats.upsertAll(reachableCategories)
        if (replaceAll) series.clearAll()
        mappedItems.chunked(1_200).forEach { series.upsertAll(it) }
        val importedCategoryIds = mappedItems.map { it.categoryId }.distinct()
        if (replaceAll && importedCategoryIds.isNotEmpty()) series.clearExceptCategories(importedCategoryIds)
        importedCategoryIds.forEach { categoryId ->
            meta.put(CatalogMetaEntity(catKey(CatalogType.SERIES, categoryId), now.toString()))
        }
        onProgress?.invoke(importedCategoryIds.size, importedCategoryIds.size, mappedItems.size)
        Log.i(TAG, "Imported full provider Series JSON categories=${importedCategoryIds.size} items=${mappedItems.size}")
        return LocalCatalogBuildResult(CatalogType.SERIES, importedCategoryIds.size, mappedItems.size, 0)
    }

    /**
     * Fetches one category's streams, converts them and carries over metadata from the rows cached
     * for that category. Returns the number of rows written.
     */
    private suspend fun importMovieCategoryLocal(cat: CategoryEntity, now: Long, clearBefore: Boolean): Int {
        val oldMovies = movies.listByCategorySnapshot(cat.categoryId).associateBy { it.streamId }
        val streams = provider.vodStreams(cat.categoryId.toString())
            .mapNotNull { it.toMovieEntity(cat.categoryId, now, cat.name)?.let { movie -> movie.withPreservedMetadata(oldMovies[movie.streamId]) } }
        // An empty result keeps the cached rows, writes no stamp here and returns 0.
        if (streams.isEmpty()) {
            Log.w(TAG, "Movie category refresh returned empty cat=${cat.categoryId}; keeping ${oldMovies.size} cached rows")
            return 0
        }
        // Example: 300 cached and 100 received gives 200, which is below 300, so rows are merged
        // instead of replaced. Without clearBefore, rows are always merged.
        val replaceExisting = clearBefore && canReplaceCachedRows(oldMovies.size, streams.size)
        if (clearBefore && !replaceExisting) {
            Log.w(TAG, "Movie category refresh looks partial cat=${cat.categoryId} cached=${oldMovies.size} received=${streams.size}; merging safely")
        }
        db.withTransaction {
            importMovieCategoryLocalBody(replaceExisting, cat, streams)
        }
        // The stamp is written only after the transaction completes.
        meta.put(CatalogMetaEntity(catKey(CatalogType.MOVIE, cat.categoryId), now.toString()))
        return streams.size
    }

    /**
     * Series counterpart of importMovieCategoryLocal, with the same empty-result and half-size
     * rules.
     */
    private suspend fun importSeriesCategoryLocal(cat: CategoryEntity, now: Long, clearBefore: Boolean): Int {
        val oldSeries = series.listByCategorySnapshot(cat.categoryId).associateBy { it.seriesId }
        val seriesItems = provider.series(cat.categoryId.toString())
            .mapNotNull { it.toSeriesEntity(cat.categoryId, now, cat.name)?.let { entity -> entity.withPreservedMetadata(oldSeries[entity.seriesId]) } }
        if (seriesItems.isEmpty()) {
            Log.w(TAG, "Series category refresh returned empty cat=${cat.categoryId}; keeping ${oldSeries.size} cached rows")
            return 0
        }
        val replaceExisting = clearBefore && canReplaceCachedRows(oldSeries.size, seriesItems.size)
        if (clearBefore && !replaceExisting) {
            Log.w(TAG, "Series category refresh looks partial cat=${cat.categoryId} cached=${oldSeries.size} received=${seriesItems.size}; merging safely")
        }
        db.withTransaction {
            importSeriesCategoryLocalBody(replaceExisting, cat, seriesItems)
        }
        meta.put(CatalogMetaEntity(catKey(CatalogType.SERIES, cat.categoryId), now.toString()))
        return seriesItems.size
    }

    // Carries enriched metadata of the cached row over to the freshly imported row.
    private fun MovieEntity.withPreservedMetadata(old: MovieEntity?): MovieEntity {
        // Example: a cached row with a TMDB id and the name "Heat" keeps that name over a fresh
        // name. The fresh poster wins when it is non-blank. For id, year, overview, rating,
        // backdrop and metadata time, the old value wins whenever it is not null.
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

    /**
     * Same merge rules for series rows.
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

    /**
     * Both types are always checked, because both calls run before their results are combined.
     */
    suspend fun refreshFastCloudIndexes(force: Boolean = false): Boolean = withContext(Dispatchers.IO) {
        val changedMovies = refreshCloudCatalogIndexIfNeeded(CatalogType.MOVIE, force)
        val changedSeries = refreshCloudCatalogIndexIfNeeded(CatalogType.SERIES, force)
        changedMovies || changedSeries
    }

    /**
     * Only upserts, so live categories that the provider stops offering stay in the table.
     * Failures are logged and returned as a failed Result.
     */
    private suspend fun refreshLiveCategoriesOnly(): Result<Unit> =
        withContext(Dispatchers.IO) {
            val now = System.currentTimeMillis()
            runCatching {
                val upserts = provider.liveCategories().mapNotNull { it.toEntity(CatalogType.LIVE) }
                    .filter { !MediaCatalogFilter.shouldSkipCategory(it.name) }
                if (upserts.isEmpty()) {
                    Log.w(TAG, "refreshLiveCategoriesOnly returned empty; keeping existing cache")
                    return@runCatching
                }
                cats.upsertAll(upserts)
                meta.put(CatalogMetaEntity(KEY_LAST_CATS_REFRESH_LIVE, now.toString()))
            }.onFailure { Log.w(TAG, "refreshLiveCategoriesOnly failed", it) }
        }

    // The cloud index refresh never runs; the result is always false.
    private suspend fun refreshCloudCatalogIndexIfNeeded(type: CatalogType, force: Boolean = false): Boolean {
        if (!IptvCloudConfig.ENABLED) return false
        return false
    }

    /**
     * Refreshes live, movie and series in that order, then writes the shared timestamp, which is
     * reached only when all three calls return.
     */
    suspend fun refreshCategories() {
        withContext(Dispatchers.IO) {
            refreshCategories(CatalogType.LIVE)
            refreshCategories(CatalogType.MOVIE)
            refreshCategories(CatalogType.SERIES)
            meta.put(CatalogMetaEntity(KEY_LAST_CATS_REFRESH, System.currentTimeMillis().toString()))
        }
    }

    suspend fun refreshCategories(type: CatalogType) {
        withContext(Dispatchers.IO) {
            refreshCategoriesOn(type)
        }
    }

    // Refreshes all categories, then up to four recently used categories of each kind.
    // A failure of a single category refresh is only logged.
    suspend fun dailyWarmRefresh(): Unit = withContext(Dispatchers.IO) {
        // The category lists are refreshed before any title refresh, so the category names read by
        // the calls below are current.
        refreshCategories()

        // The recent list is stored most-recent-first, so take picks the four most recently used
        // categories.
        for (catId in recentCategoryIds(KEY_RECENT_LIVE_CATS).take(RECENT_CATEGORY_WARM_LIMIT)) {
            runCatching { refreshLiveCategory(catId) }
                .onFailure { Log.w(TAG, "Periodic live category refresh failed cat=$catId", it) }
        }

        for (catId in recentCategoryIds(KEY_RECENT_MOVIE_CATS).take(RECENT_CATEGORY_WARM_LIMIT)) {
            runCatching { refreshMovieCategory(catId) }
                .onFailure { Log.w(TAG, "Periodic movie category refresh failed cat=$catId", it) }
        }

        for (catId in recentCategoryIds(KEY_RECENT_SERIES_CATS).take(RECENT_CATEGORY_WARM_LIMIT)) {
            runCatching { refreshSeriesCategory(catId) }
                .onFailure { Log.w(TAG, "Periodic series category refresh failed cat=$catId", it) }
        }
    }

    // ===== Manual refresh =====

    /**
     * Forceer een volledige catalogusvernieuwing: categorieën, films, series en de cloudcatalogus.
     * @return Aantal items in de vernieuwde categorieën plus het aantal geladen cloud-items.
     */
    suspend fun manualCatalogRefresh(): Int = withContext(Dispatchers.IO) {
        // Vernieuw eerst lijsten
        refreshCategories(CatalogType.MOVIE)
        // Only the movie and series lists are refreshed here; live categories are left as they
        // are.
        refreshCategories(CatalogType.SERIES)
        // The backfill flag is reset before the title refresh starts.
        setProviderBackfillComplete(false)

        var successCount = 0

        val movieCategoryIds = manualRefreshCategoryIds(CatalogType.MOVIE)
        // The count is read from the database after each attempt, so a failed category still adds
        // its cached rows to the total.
        movieCategoryIds.forEach { categoryId ->
            try {
                refreshMovieCategory(categoryId)
            } catch (t: Throwable) {
                Log.w(TAG, "Manual movie refresh failed cat=$categoryId", t)
            }
            // Count movies in database for this category
            successCount += movies.countByCategory(categoryId)
        }
        val seriesCategoryIds = manualRefreshCategoryIds(CatalogType.SERIES)
        seriesCategoryIds.forEach { categoryId ->
            try {
                refreshSeriesCategory(categoryId)
            } catch (t: Throwable) {
                Log.w(TAG, "Manual series refresh failed cat=$categoryId", t)
            }
            // Count series in database for this category
            successCount += series.countByCategory(categoryId)
        }

        // The cloud titles are forced to reload; a failure adds 0 instead of ending the refresh.
        successCount += runCatching {
            preloadFullCloudCatalog(force = true)
        }.onFailure { t ->
            Log.w(TAG, "Manual cloud catalog refresh failed", t)
        }.getOrDefault(0)

        successCount
    }

    /**
     * Serializes ensureGlobalSearchReady, so two callers never import the same type's search
     * categories at the same time.
     */
    private val searchIndexMutex = Mutex()

    // Startup, recent, whitelisted and prioritized category ids, positive and distinct, in that order.
    private suspend fun manualRefreshCategoryIds(type: CatalogType): List<Long> {
        // Startup picks exist for movies and series only; for live the list starts with the recent
        // ids.
        val startupIds = when (type) {
            CatalogType.MOVIE -> AppPrefs.csvToCategoryIds(AppPrefs.startupMovieCategoriesFlow(context).first())
            CatalogType.SERIES -> AppPrefs.csvToCategoryIds(AppPrefs.startupSeriesCategoriesFlow(context).first())
            CatalogType.LIVE -> emptyList()
        }
        val recentKey = when (type) {
            CatalogType.MOVIE -> RECENT_MOVIE_CATEGORIES_KEY
            CatalogType.SERIES -> RECENT_SERIES_CATEGORIES_KEY
            CatalogType.LIVE -> RECENT_LIVE_CATEGORIES_KEY
        }
        val whitelist = categoryWhitelist(type)
        val prioritized = prioritizedSearchCategories(type).map { it.categoryId }
        val recent = recentCategoryIds(recentKey)
        // Capped at 15 after de-duplication. With 10 startup ids and 10 other recent ids, all
        // startup ids and the first 5 recent ones are kept.
        return (startupIds + recent + whitelist + prioritized)
            .filter { it > 0L }
            .distinct()
            .take(MAX_SEARCH_CATEGORIES)
    }

    /**
     * Refreshes one live category unless its stored name is rejected by the category filter. An
     * empty provider list keeps the cache.
     */
    suspend fun refreshLiveCategory(categoryId: Long): Unit = withContext(Dispatchers.IO) {
        val categoryName = categoryName(CatalogType.LIVE, categoryId)
        if (MediaCatalogFilter.shouldSkipCategory(categoryName)) return@withContext
        // Counts the cached rows by loading the category's whole channel list.
        val existingCount = live.listByCategory(categoryId).size
        val raw = provider.liveStreams(categoryId.toString())
        val list = raw.mapNotNull { item -> item.toLiveEntity(categoryId, categoryName) }

        if (list.isEmpty()) {
            Log.w(TAG, "refreshLiveCategory returned empty cat=$categoryId; keeping existing cache")
            return@withContext
        }
        val replace = canReplaceCachedRows(existingCount, list.size)
        if (!replace) {
            Log.w(TAG, "Live category refresh looks partial cat=$categoryId cached=$existingCount received=${list.size}; merging safely")
        }
        // The delete and the new rows are committed together in one transaction.
        db.withTransaction {
            if (replace) {
                live.deleteByCategory(categoryId)
            }
            // Inserts in chunks of 2,000 channels.
            list.chunked(2_000).forEach { chunk -> live.upsert(chunk) }
        }
        meta.put(CatalogMetaEntity(catKey(CatalogType.LIVE, categoryId), System.currentTimeMillis().toString()))
    }

    /**
     * Skips ids not allowed by the whitelist or whose stored name the category filter rejects. A
     * category with no stored row is passed on with an empty name.
     */
    suspend fun refreshMovieCategory(categoryId: Long): Unit = withContext(Dispatchers.IO) {
        if (!isCategoryAllowed(CatalogType.MOVIE, categoryId)) return@withContext
        val categoryName = categoryName(CatalogType.MOVIE, categoryId)
        if (MediaCatalogFilter.shouldSkipCategory(categoryName)) return@withContext
        importMovieCategoryLocal(CategoryEntity(CatalogType.MOVIE, categoryId, categoryName.orEmpty()), System.currentTimeMillis(), true)
    }

    /**
     * With 500 or more rows for the type, the index counts as ready. The type is then marked dirty
     * and refreshed inside a NonCancellable block, so cancelling the caller does not stop that
     * import once it has begun. Below 500 rows, a full, cancellable import runs with progress. A
     * non-empty whitelist limits the import to its ids.
     */
    suspend fun ensureGlobalSearchReady(type: CatalogType, onProgress: ((Int, Int) -> Unit)? = null): Unit = withContext(Dispatchers.IO) {
        searchIndexMutex.withLock {
            val existingCount = countLocalMediaWork(type)
            val catIds = categoryWhitelist(type)
            val targetCategories = if (catIds.isNotEmpty()) catIds.toSet() else null

            if (existingCount >= 500) {
                Log.d(TAG, "Search index ready type=$type count=$existingCount; running background refresh")
                // The dirty flag stays "1" until refreshSearchIndexLocked finishes and writes "0".
                runCatching { meta.put(CatalogMetaEntity("search_dirty:${type.name}", "1")) }
                withContext(kotlinx.coroutines.NonCancellable) {
                    refreshSearchIndexLocked(type, targetCategories, onProgress = null, useMemoryBuffer = true)
                }
                Log.d(TAG, "Search index background refresh complete type=$type")
                return@withContext
            }

            Log.d(TAG, "Search index not ready type=$type count=$existingCount; downloading full catalog")
            refreshSearchIndexLocked(type, targetCategories, onProgress, useMemoryBuffer = false)
            Log.d(TAG, "Search index FULL refresh complete type=$type")
        }
    }

    suspend fun refreshSeriesCategory(categoryId: Long): Unit = withContext(Dispatchers.IO) {
        if (!isCategoryAllowed(CatalogType.SERIES, categoryId)) return@withContext
        val categoryName = categoryName(CatalogType.SERIES, categoryId)
        if (MediaCatalogFilter.shouldSkipCategory(categoryName)) return@withContext
        importSeriesCategoryLocal(CategoryEntity(CatalogType.SERIES, categoryId, categoryName.orEmpty()), System.currentTimeMillis(), true)
    }

    /** Briše lokalne preporuke starije od roka (filmovi + serije). */
    suspend fun purgeStaleRecommendations() = withContext(Dispatchers.IO) {
        // A TTL of 0 or less turns purging off. With 48 hours, the cutoff is now minus 172,800,000
        // ms.
        val ms = recommendationTtlMillis()
        if (ms <= 0L) return@withContext
        val cutoff = System.currentTimeMillis() - ms
        movies.deleteOlderThan(cutoff)
        series.deleteOlderThan(cutoff)
    }

    /**
     * The order is movies, series, live.
     */
    suspend fun counts(): Triple<Int, Int, Int> = Triple(movies.countAll(), series.countAll(), live.countAll())

    /**
     * A null category counts the whole table.
     */
    suspend fun moviesCount(categoryId: Long?): Int = withContext(Dispatchers.IO) { categoryId?.let { movies.countByCategory(it) } ?: movies.countAll() }
    suspend fun seriesCount(categoryId: Long?): Int = withContext(Dispatchers.IO) { categoryId?.let { series.countByCategory(it) } ?: series.countAll() }
    suspend fun liveCount(categoryId: Long?): Int = withContext(Dispatchers.IO) { categoryId?.let { live.countByCategory(it) } ?: live.countAll() }

    /**
     * Live passes a page size of 120,000 to its DAO, while movies and series pass 120.
     */
    fun observeMovies(categoryId: Long?): Flow<List<MovieEntity>> = movies.observePagedByCategory(categoryId, PAGE_SIZE)
    fun observeSeries(categoryId: Long?): Flow<List<SeriesEntity>> = series.observePagedByCategory(categoryId, PAGE_SIZE)
    fun observeLive(categoryId: Long?): Flow<List<LiveChannelEntity>> = live.observePagedByCategory(categoryId, PAGE_LIVE)

    fun observeMovieFavorites(): Flow<List<MovieEntity>> = movies.observeFavorites()
    fun observeSeriesFavorites(): Flow<List<SeriesEntity>> = series.observeFavorites()
    fun observeLiveFavorites(): Flow<List<LiveChannelEntity>> = live.observeFavorites()

    suspend fun movieById(streamId: Long) = withContext(Dispatchers.IO) { movies.byId(streamId) }
    suspend fun seriesById(seriesId: Long) = withContext(Dispatchers.IO) { series.byId(seriesId) }

    suspend fun seasonsForSeries(seriesId: Long): List<Long> = withContext(Dispatchers.IO) { episodes.seasonNumbers(seriesId) }

    suspend fun episodesForSeason(seriesId: Long, season: Long): List<EpisodeEntity> = withContext(Dispatchers.IO) {
        episodes.forSeason(seriesId, season)
    }

    fun observeMovieCategories(): Flow<List<CategoryEntity>> = cats.observeFiltered(CatalogType.MOVIE)
    fun observeSeriesCategories(): Flow<List<CategoryEntity>> = cats.observeFiltered(CatalogType.SERIES)
    fun observeLiveCategories(): Flow<List<CategoryEntity>> = cats.observeFiltered(CatalogType.LIVE)
    suspend fun setMovieFavorite(streamId: Long, value: Boolean) = withContext(Dispatchers.IO) {
        movies.setFavorite(streamId, value)
    }

    suspend fun setSeriesFavorite(seriesId: Long, value: Boolean) = withContext(Dispatchers.IO) {
        series.setFavorite(seriesId, value)
    }

    suspend fun setLiveFavorite(streamId: Long, value: Boolean) = withContext(Dispatchers.IO) {
        live.setFavorite(streamId, value)
    }

    suspend fun recentQueries(limit: Int = 14): List<String> = withContext(Dispatchers.IO) {
        recent.topRecent(limit)
    }

    /**
     * The query is trimmed before it is recorded, and old entries are pruned after each add.
     */
    suspend fun addRecentSearch(query: String) = withContext(Dispatchers.IO) {
        recent.bump(query.trim())
        recent.pruneOld()
    }

    suspend fun pruneRecentOld() = withContext(Dispatchers.IO) {
        recent.pruneOld()
    }

    /**
     * JvmName avoids a JVM signature clash: this member extension and the private
     * toEntity(Category, CatalogType) below would compile to the same name and parameter types.
     */
    @JvmName("categoryToEntity")
    internal fun Category.toEntity(type: CatalogType) = toEntity(this, type)

    /**
     * The same clash applies to the stream, series and live converters; the adult argument is
     * passed on unchanged.
     */
    @JvmName("streamToMovieEntity")
    private fun StreamItem.toMovieEntity(catId: Long, now: Long, adult: String? = null) = toMovieEntity(this, catId, now, adult)

    @JvmName("itemToSeriesEntity")
    private fun SeriesItem.toSeriesEntity(catId: Long, now: Long, adult: String? = null) = toSeriesEntity(this, catId, now, adult)

    @JvmName("streamToLiveEntity")
    private fun StreamItem.toLiveEntity(catId: Long, adult: String? = null) = toLiveEntity(this, catId, adult)

    /**
     * A category id that is not a number drops the category.
     */
    private fun toEntity(category: Category, type: CatalogType): CategoryEntity? {
        val id = category.categoryId.toLongOrNull() ?: return null
        return CategoryEntity(type, id, category.categoryName)
    }

    /**
     * Returns null for a missing stream id, a blank name, or a name the title filter rejects. The
     * filter checks both the raw and the cleaned title with the adult argument, which callers fill
     * with the category name.
     */
    private fun toMovieEntity(item: StreamItem, catId: Long, now: Long, adult: String? = null): MovieEntity? {
        val sid = item.streamId ?: return null
        val rawName = item.name?.trim().orEmpty()
        if (rawName.isBlank()) return null
        if (MediaCatalogFilter.shouldSkipTitle(rawName, adult)) return null
        // The year comes from the parsed title, or else from the first 19xx or 20xx number in the
        // raw name.
        val parsed = MediaTitleNormalizer.parse(rawName)
        val clean = parsed.cleanTitle?.takeIf { it.isNotBlank() } ?: rawName
        if (MediaCatalogFilter.shouldSkipTitle(clean, adult)) return null
        val tmdb = item.tmdb?.trim()?.toLongOrNull()?.takeIf { it > 0L }
        // The added value is multiplied by 1000, so "60" becomes 60000; a value that is not a
        // number gives null.
        val added = item.added?.trim()?.toLongOrNull()?.times(1000L)
        val ext = item.containerExtension?.trim()?.lowercase()
        // The rating prefers the five-based value and falls back to parsing the rating string.
        return MovieEntity(
            streamId = sid,
            categoryId = catId,
            name = clean,
            rawName = rawName,
            normalizedName = MediaTitleNormalizer.normalizedSearchKey(clean),
            streamIcon = item.streamIcon?.trim()?.takeIf { it.isNotBlank() },
            tmdbId = tmdb,
            addedAt = added,
            containerExtension = ext,
            year = parsed.year ?: guessYear(rawName),
            rating = item.rating5based ?: item.rating?.trim()?.toDoubleOrNull(),
            syncedAt = now,
        )
    }

    /**
     * Same null rules and year derivation as toMovieEntity, applied to series items.
     */
    private fun toSeriesEntity(item: SeriesItem, catId: Long, now: Long, adult: String? = null): SeriesEntity? {
        val sid = item.seriesId ?: return null
        val rawName = item.name?.trim().orEmpty()
        if (rawName.isBlank()) return null
        if (MediaCatalogFilter.shouldSkipTitle(rawName, adult)) return null
        val parsed = MediaTitleNormalizer.parse(rawName)
        val clean = parsed.cleanTitle?.takeIf { it.isNotBlank() } ?: rawName
        if (MediaCatalogFilter.shouldSkipTitle(clean, adult)) return null
        return SeriesEntity(
            seriesId = sid,
            categoryId = catId,
            name = clean,
            rawName = rawName,
            normalizedName = MediaTitleNormalizer.normalizedSearchKey(clean),
            cover = item.cover?.trim()?.takeIf { it.isNotBlank() },
            null,
            null,
            year = parsed.year ?: guessYear(rawName),
            syncedAt = now,
        )
    }

    /**
     * Live names go through the live filter and are not cleaned by the title normalizer.
     */
    private fun toLiveEntity(item: StreamItem, catId: Long, adult: String? = null): LiveChannelEntity? {
        val sid = item.streamId ?: return null
        val name = item.name?.trim().orEmpty()
        if (name.isBlank()) return null
        if (MediaCatalogFilter.shouldSkipLiveTitle(name, adult)) return null
        return LiveChannelEntity(
            streamId = sid,
            categoryId = catId,
            name = name,
            streamIcon = item.streamIcon?.trim()?.takeIf { it.isNotBlank() },
            epgChannelId = item.epgChannelId?.trim()?.takeIf { it.isNotBlank() },
        )
    }

    /**
     * Takes the first 19xx or 20xx match and keeps it only between 1900 and next calendar year. In
     * "Room 1984 (2010)" the result is 1984, and a match above next year gives null.
     */
    private fun guessYear(title: String): Int? {
        val m = YEAR_RE.find(title) ?: return null
        val y = m.groupValues.getOrNull(1)?.toIntOrNull() ?: return null
        val max = Calendar.getInstance().get(Calendar.YEAR) + 1
        return y.takeIf { it in 1900..max }
    }

    /**
     * Uses the cleaned title when parsing yields one, and appends the parsed year after a space
     * before passing the text to FtsQueryBuilder.
     */
    private fun ftsQuery(q: String): String {
        val parsed = MediaTitleNormalizer.parse(q)
        val base = parsed.cleanTitle?.takeIf { it.isNotBlank() } ?: q
        val withYear = buildString {
            append(base)
            parsed.year?.let { append(' ').append(it) }
        }
        return FtsQueryBuilder.build(withYear)
    }

    /**
     * Logs the deleted count at error level only when rows were removed.
     */
    suspend fun purgeMoviesOutsideCategories(categoryIds: List<Long>) = withContext(Dispatchers.IO) {
        val del = movies.clearExceptCategories(categoryIds)
        if (del > 0) {
            err("purge movies outside categories: $del")
        }
    }

    suspend fun purgeSeriesOutsideCategories(categoryIds: List<Long>) = withContext(Dispatchers.IO) {
        val del = series.clearExceptCategories(categoryIds)
        if (del > 0) {
            err("purge series outside categories: $del")
        }
    }

    /** Prvo kategorije koje si nedavno koristio. */
    internal suspend fun prioritizedSearchCategories(type: CatalogType): List<CategoryEntity> {
        // The order is: recently used ids that are still usable, then categories whose lower-case
        // name contains a hint, then the rest, with both later groups sorted alphabetically. For
        // movies with no recent use, "Action", "Movies HD" and "Comedy" come out as Movies HD,
        // Action, Comedy.
        val filtered = visibleCategoryEntities(type)
        val usable = filtered.ifEmpty { allVisibleCategoryEntities(type) }
        if (usable.isEmpty()) return emptyList()
        val recentKey = when (type) {
            CatalogType.MOVIE -> KEY_RECENT_MOVIE_CATS
            CatalogType.SERIES -> KEY_RECENT_SERIES_CATS
            CatalogType.LIVE -> KEY_RECENT_LIVE_CATS
        }
        val recentIds = recentCategoryIds(recentKey)
        val byId = usable.associateBy { it.categoryId }
        val front = recentIds.mapNotNull { byId[it] }
        val seen = LinkedHashMap<Long, CategoryEntity>()
        front.forEach { seen[it.categoryId] = it }
        val highPriorityNames = when (type) {
            CatalogType.MOVIE -> listOf("movie", "movies", "film", "films", "vod", "kino", "cinema", "4k", "uhd", "fhd", "hd")
            CatalogType.SERIES -> listOf("series", "serije", "shows", "tv show", "season", "sezona", "4k", "uhd", "fhd", "hd")
            CatalogType.LIVE -> listOf("live", "tv")
        }
        usable
            .sortedWith(
                compareByDescending<CategoryEntity> { category ->
                    val normalizedName = category.name.lowercase()
                    highPriorityNames.any { hint -> normalizedName.contains(hint) }
                }.thenBy { it.name.lowercase() }
            )
            .forEach { seen.putIfAbsent(it.categoryId, it) }
        return seen.values.toList()
    }

    /**
     * Returns usable rows only, ignoring the whitelist.
     */
    private suspend fun allVisibleCategoryEntities(type: CatalogType): List<CategoryEntity> {
        return cats.list(type).filter { isUsableProviderCategory(it.name) }
    }

    /**
     * Applies the whitelist in whitelist order, skipping whitelist ids with no usable row; if none
     * match, the full usable list is returned. Whitelist [7, 3] with only 3 stored gives [3]; [99]
     * with 99 absent gives every usable category.
     */
    private suspend fun visibleCategoryEntities(type: CatalogType): List<CategoryEntity> {
        val all = cats.list(type).filter { isUsableProviderCategory(it.name) }
        val whitelist = categoryWhitelist(type)
        if (whitelist.isEmpty()) return all
        val byId = all.associateBy { it.categoryId }
        val filtered = whitelist.mapNotNull { byId[it] }
        return filtered.ifEmpty { all }
    }

    /**
     * Ids of 0 or below are never allowed; an empty whitelist allows every positive id.
     */
    private suspend fun isCategoryAllowed(type: CatalogType, categoryId: Long): Boolean {
        if (categoryId <= 0L) return false
        val whitelist = categoryWhitelist(type)
        return whitelist.isEmpty() || whitelist.contains(categoryId)
    }

    /**
     * Parses the preference CSV, dropping entries that are not positive numbers and removing
     * duplicates: " 5, x,5,-2" gives [5].
     */
    private suspend fun categoryWhitelist(type: CatalogType): List<Long> {
        val raw = when (type) {
            CatalogType.MOVIE -> AppPrefs.movieCategoryWhitelistFlow(context).first()
            CatalogType.SERIES -> AppPrefs.seriesCategoryWhitelistFlow(context).first()
            CatalogType.LIVE -> AppPrefs.tvCategoryWhitelistFlow(context).first()
        }
        return raw.split(',').mapNotNull { it.trim().toLongOrNull() }.filter { it > 0L }.distinct()
    }

    /**
     * Blank names, names detected as Arabic text and provider separator rows are not usable.
     */
    private fun isUsableProviderCategory(name: String?): Boolean {
        val clean = name?.trim().orEmpty()
        if (clean.isBlank()) return false
        if (MediaCatalogFilter.isArabicText(clean)) return false
        return !MediaCatalogFilter.isProviderSeparator(clean)
    }

    /**
     * Reads the whole category list of the type and returns the first matching name, or null.
     */
    private suspend fun categoryName(type: CatalogType, categoryId: Long): String? =
        cats.list(type).firstOrNull { it.categoryId == categoryId }?.name

    /**
     * Takes categoryId, or else id, as a positive number, and name, or else categoryName, as a
     * non-blank string. Filtered names give null.
     */
    private fun CloudCatalogIndexCategory.toIndexCategoryEntity(
        type: CatalogType
    ): CategoryEntity? {
        val id = (this.categoryId ?: this.id)
            ?.trim()
            ?.toLongOrNull()
            ?.takeIf { it > 0L }
            ?: return null

        val name = (this.name ?: this.categoryName)
            ?.trim()
            ?.takeIf { it.isNotBlank() }
            ?: return null

        if (MediaCatalogFilter.shouldSkipCategory(name)) {
            return null
        }

        return CategoryEntity(
            type = type,
            categoryId = id,
            name = name
        )
    }

    private fun CloudCatalogIndexItem.indexCategoryId(): Long? {
        return categoryId
            ?.trim()
            ?.toLongOrNull()
            ?.takeIf { it > 0L }
    }

    /**
     * Returns the first positive of: the type's own id field (stream id for movies, series id for
     * series, none for live), providerStreamId parsed as a number, and the number after the first
     * colon of streamKey. "movie:42" gives 42, and a key without a colon gives null.
     */
    private fun CloudCatalogIndexItem.indexProviderId(
        type: CatalogType
    ): Long? {
        return when (type) {
            CatalogType.MOVIE -> streamId
            CatalogType.SERIES -> seriesId
            CatalogType.LIVE -> null
        }
            ?.takeIf { it > 0L }
            ?: providerStreamId
                ?.trim()
                ?.toLongOrNull()
                ?.takeIf { it > 0L }
            ?: streamKey
                ?.substringAfter(':', "")
                ?.trim()
                ?.toLongOrNull()
                ?.takeIf { it > 0L }
    }

    /**
     * Takes the first non-blank of cleanTitle, providerTitle, title and name, then cleans it with
     * the normalizer, falling back to the raw text.
     */
    private fun CloudCatalogIndexItem.indexTitle(): String {
        val rawTitle = cleanTitle?.trim().orEmpty()
            .ifBlank { providerTitle?.trim().orEmpty() }
            .ifBlank { title?.trim().orEmpty() }
            .ifBlank { this.name?.trim().orEmpty() }

        if (rawTitle.isBlank()) return ""

        val parsed = MediaTitleNormalizer.parse(rawTitle).cleanTitle
        return parsed.ifBlank { rawTitle }
    }

    /**
     * First non-blank of providerPoster, cover, poster and posterUrl.
     */
    private fun CloudCatalogIndexItem.indexPoster(): String? =
        providerPoster
            ?.trim()
            ?.takeIf { it.isNotBlank() }
            ?: cover
                ?.trim()
                ?.takeIf { it.isNotBlank() }
            ?: poster
                ?.trim()
                ?.takeIf { it.isNotBlank() }
            ?: posterUrl
                ?.trim()
                ?.takeIf { it.isNotBlank() }

    /**
     * Lower-cased container extension from containerExt, or else from containerExtension.
     */
    private fun CloudCatalogIndexItem.indexContainerExt(): String? =
        containerExt
            ?.trim()
            ?.lowercase()
            ?.takeIf { it.isNotBlank() }
            ?: containerExtension
                ?.trim()
                ?.lowercase()
                ?.takeIf { it.isNotBlank() }

    private fun CloudCatalogIndexItem.indexAddedAtMs(): Long? {
        // addedAt is used when positive; otherwise the added string is parsed as a number. For
        // example, 1,000,000 counts as seconds and becomes 1,000,000,000 ms.
        val raw = addedAt?.takeIf { it > 0L }
            ?: added?.trim()?.toLongOrNull()?.takeIf { it > 0L }

        // Values below 100_000_000_000 are taken as seconds and converted to milliseconds.
        return raw?.let {
            if (it < 100_000_000_000L) it * 1000L else it
        }
    }

    /**
     * Always writes the update; the return value only says whether the result carried a TMDB id,
     * overview, poster or rating. The title is the first non-blank of tmdbTitle, title and
     * providerTitle after metadataDisplayTitle cleaning, else the stored name, else empty. The
     * year is passed only when it lies in 1900–2100.
     */
    internal suspend fun applyMovieResolvedMetadata(streamId: Long, item: CloudMediaResolveBatchResult): Boolean {
        val hasMetadata = item.tmdbId != null || !item.overview.isNullOrBlank() || !item.poster.isNullOrBlank() || item.rating != null
        val now = System.currentTimeMillis()
        movies.updateMetadata(
            streamId = streamId,
            name = metadataDisplayTitle(
                listOfNotNull(item.tmdbTitle, item.title, item.providerTitle)
                    .map { it.trim() }.firstOrNull { it.isNotBlank() }.orEmpty()
            ) ?: movies.byId(streamId)?.name.orEmpty(),
            posterUrl = item.poster?.trim()?.takeIf { it.isNotBlank() },
            year = item.year?.takeIf { it in 1900..2100 },
            tmdbId = item.tmdbId?.takeIf { it > 0L },
            overview = item.overview?.trim()?.takeIf { it.isNotBlank() },
            rating = item.rating?.takeIf { it > 0.0 },
            backdropUrl = item.backdrop?.trim()?.takeIf { it.isNotBlank() },
            metadataUpdatedAt = now,
            updatedAt = now
        )
        return hasMetadata
    }

    /**
     * The field's year counts when it lies between 1900 and next year; otherwise the year is
     * guessed from the title.
     */
    private fun CloudCatalogIndexItem.indexYearFromTitleOrField(rawTitle: String): Int? {
        val fromField = year?.takeIf { it in 1900..(Calendar.getInstance().get(Calendar.YEAR) + 1) }
        return fromField ?: guessYear(rawTitle)
    }

    /**
     * Returns null unless the item has a provider id, a category id in allowedCategoryIds, and a
     * title that passes the filter both as the provider gave it and after cleaning. The category
     * name goes to the filter as its second argument.
     */
    private fun CloudCatalogIndexItem.toIndexMovieEntity(
        now: Long,
        categoryNames: Map<Long, String>,
        allowedCategoryIds: Set<Long>
    ): MovieEntity? {
        val providerId = indexProviderId(CatalogType.MOVIE) ?: return null
        val catId = indexCategoryId() ?: return null
        if (catId !in allowedCategoryIds) return null
        val catName = categoryNames[catId]
        val providerName = listOfNotNull(cleanTitle, providerTitle, title, name)
            .map { it.trim() }.firstOrNull { it.isNotBlank() }.orEmpty()
        if (providerName.isBlank() || MediaCatalogFilter.shouldSkipTitle(providerName, catName)) return null
        val contentTitle = indexTitle()
        if (contentTitle.isBlank() || MediaCatalogFilter.shouldSkipTitle(contentTitle, catName)) return null
        return MovieEntity(
            streamId = providerId,
            categoryId = catId,
            title = contentTitle,
            providerTitle = providerName,
            normalizedTitle = MediaTitleNormalizer.normalizedSearchKey(contentTitle),
            poster = indexPoster(),
            tmdbId = tmdbId?.takeIf { it > 0L },
            addedAt = indexAddedAtMs(),
            containerExt = indexContainerExt(),
            year = indexYearFromTitleOrField(providerName),
            plot = overview,
            rating = rating,
            backdrop = backdrop,
            // Only marked as fetched when the index entry carried any details.
            metaFetchedAt = if (overview.isNullOrBlank() && rating == null && backdrop.isNullOrBlank()) null else now,
            updatedAt = now
        )
    }

    /**
     * Series form of the index conversion, with the same id, category and title checks.
     */
    private fun CloudCatalogIndexItem.toIndexSeriesEntity(
        now: Long,
        categoryNames: Map<Long, String>,
        allowedCategoryIds: Set<Long>
    ): SeriesEntity? {
        val providerId = indexProviderId(CatalogType.SERIES) ?: return null
        val catId = indexCategoryId() ?: return null
        if (catId !in allowedCategoryIds) return null
        val catName = categoryNames[catId]
        val providerName = listOfNotNull(cleanTitle, providerTitle, title, name)
            .map { it.trim() }.firstOrNull { it.isNotBlank() }.orEmpty()
        if (providerName.isBlank() || MediaCatalogFilter.shouldSkipTitle(providerName, catName)) return null
        val contentTitle = indexTitle()
        if (contentTitle.isBlank() || MediaCatalogFilter.shouldSkipTitle(contentTitle, catName)) return null
        return SeriesEntity(
            seriesId = providerId,
            categoryId = catId,
            title = contentTitle,
            providerTitle = providerName,
            normalizedTitle = MediaTitleNormalizer.normalizedSearchKey(contentTitle),
            poster = indexPoster(),
            tmdbId = tmdbId?.takeIf { it > 0L },
            updatedAt = indexAddedAtMs(),
            year = indexYearFromTitleOrField(providerName),
            plot = overview,
            rating = rating,
            backdrop = backdrop,
            metaFetchedAt = if (overview.isNullOrBlank() && rating == null && backdrop.isNullOrBlank()) null else now,
            localUpdatedAt = now
        )
    }

    /**
     * A failing count query is treated as 0, so only a confirmed bad title asks for repair.
     */
    suspend fun localCatalogNeedsRepair(): Boolean = withContext(Dispatchers.IO) {
        val moviesNeedRepair = runCatching { movies.countBadTitles() }.getOrDefault(0) > 0
        val seriesNeedRepair = runCatching { series.countBadTitles() }.getOrDefault(0) > 0
        moviesNeedRepair || seriesNeedRepair
    }

    suspend fun pullCloudMetadataIntoLocalDb(type: CatalogType, maxItems: Int = 1500): Int =
        withContext(Dispatchers.IO) { pullCloudMetadataIntoLocalDbWork(type, maxItems) }


    suspend fun enrichMissingMetadataFromCloud(
        type: CatalogType,
        maxItems: Int = 120,
        chunkSize: Int = 20,
        onProgress: ((Int, Int, Int) -> Unit)? = null
    ): Int = withContext(Dispatchers.IO) { enrichMissingMetadataFromCloudWork(type, maxItems, chunkSize, onProgress) }

    suspend fun finalizeProSetupWarmCache(
        onProgress: ((String, Int, Int) -> Unit)? = null
    ): Int = withContext(Dispatchers.IO) { finalizeProSetupWarmCacheWork(onProgress) }

    suspend fun applyResolvedDetailsToLocalDb(
        type: ContentType,
        localId: Long,
        response: CloudMediaResolveResponse
    ): Boolean = withContext(Dispatchers.IO) { applyResolvedDetailsToLocalDbWork(localId, response, type) }

    /**
     * Series version of applyMovieResolvedMetadata, with the same title order and the same meaning
     * of the return value.
     */
    internal suspend fun applySeriesResolvedMetadata(
        seriesId: Long,
        item: CloudMediaResolveBatchResult
    ): Boolean {
        val hasMetadata = item.tmdbId != null ||
            !item.overview.isNullOrBlank() ||
            !item.poster.isNullOrBlank() ||
            item.rating != null
        val now = System.currentTimeMillis()
        val title = item.tmdbTitle?.trim().orEmpty()
            .ifBlank { item.title?.trim().orEmpty() }
            .ifBlank { item.providerTitle?.trim().orEmpty() }
            .let(::metadataDisplayTitle)
        series.updateMetadata(
            seriesId = seriesId,
            name = title ?: series.byId(seriesId)?.name.orEmpty(),
            posterUrl = item.poster?.trim()?.takeIf { it.isNotBlank() },
            year = item.year?.takeIf { it in 1900..2100 },
            tmdbId = item.tmdbId?.takeIf { it > 0L },
            overview = item.overview?.trim()?.takeIf { it.isNotBlank() },
            rating = item.rating?.takeIf { it > 0.0 },
            backdropUrl = item.backdrop?.trim()?.takeIf { it.isNotBlank() },
            metadataUpdatedAt = now,
            updatedAt = now
        )
        return hasMetadata
    }

    /**
     * Parses the stored CSV. Blank, non-numeric and non-positive entries are dropped and
     * duplicates removed, keeping the stored order.
     */
    private suspend fun recentCategoryIds(key: String): List<Long> =
        meta.get(key)
            .orEmpty()
            .split(",")
            .mapNotNull { it.trim().toLongOrNull() }
            .filter { it > 0L }
            .distinct()

    /**
     * Cleans the title, then splits joined words: "TheMatrix" becomes "The Matrix" and "BBCNews"
     * becomes "BBC News". Runs of whitespace collapse to one space. Bad or filtered results give
     * an empty string.
     */
    internal fun metadataLookupTitle(value: String): String {
        val parsed = MediaTitleNormalizer.parse(value).cleanTitle
            .ifBlank { value }
            .replace(Regex("(?<=[a-z0-9])(?=[A-Z])"), " ")
            .replace(Regex("(?<=[A-Z])(?=[A-Z][a-z])"), " ")
            .replace(Regex("\\s+"), " ")
            .trim()
        return if (MediaTitleNormalizer.isBadDisplayTitle(parsed) || MediaCatalogFilter.shouldSkipTitle(parsed)) "" else parsed
    }

    /**
     * Returns null instead of an empty string, so callers can use elvis fallbacks.
     */
    private fun metadataDisplayTitle(value: String): String? =
        metadataLookupTitle(value).takeIf { it.isNotBlank() }

    /**
     * Meta key such as "local_catalog:MOVIE:last", where the type part is the enum name.
     */
    private fun localCatalogKey(type: CatalogType) = "local_catalog:${type.name}:last"

    private fun fastIndexKey(type: CatalogType) = "fast_cloud_index:${type.name}:last"

    /**
     * Per-category stamp key, for example "cat_refresh:MOVIE:12".
     */
    private fun catKey(type: CatalogType, categoryId: Long) =
        "cat_refresh:${type.name}:$categoryId"

    internal fun categoryRefreshKey(type: CatalogType) =
        "category_refresh:${type.name}"

    // Cached rows are only replaced when the new set holds at least half as many rows.
    private fun canReplaceCachedRows(cachedCount: Int, incomingCount: Int): Boolean =
        incomingCount > 0 && (cachedCount <= 0 || incomingCount * 2L >= cachedCount)


    /**
     * Outcome of an import: categories processed, rows written and categories that failed, all
     * defaulting to 0.
     */
    data class LocalCatalogBuildResult(
        val type: CatalogType,
        val categories: Int = 0,
        val items: Int = 0,
        val failedCategories: Int = 0
    )

    /**
     * Lookups built by buildMovieDiscoveryIndex; byTitleYear keys join the title key and the year
     * with #.
     */
    private data class MovieDiscoveryIndex(
        val byTmdb: Map<Long, MovieEntity>,
        val byTitleYear: Map<String, MovieEntity>,
        val byTitle: Map<String, MovieEntity>
    )

    private data class SeriesDiscoveryIndex(
        val byTmdb: Map<Long, SeriesEntity>,
        val byTitleYear: Map<String, SeriesEntity>,
        val byTitle: Map<String, SeriesEntity>
    )


    /** Refreshes one category of any type from the provider. */
    suspend fun refreshCategory(type: CatalogType, categoryId: Long) {
        // Routes to the movie, series or live refresh, each with its own whitelist, name filter
        // and replace rules.
        when (type) {
            CatalogType.MOVIE -> refreshMovieCategory(categoryId)
            CatalogType.SERIES -> refreshSeriesCategory(categoryId)
            CatalogType.LIVE -> refreshLiveCategory(categoryId)
        }
    }

    private suspend fun countLocalMediaWork(type: CatalogType): Int = when (type) {
        CatalogType.MOVIE -> movies.countAll()
        CatalogType.SERIES -> series.countAll()
        CatalogType.LIVE -> live.countAll()
    }

    // With no local rows yet, the visible categories never imported are loaded first.
    private suspend fun ensureNetflixLocalReadyWork(type: CatalogType): Int {
        if (countLocalMediaWork(type) <= 0) importMissingSelectedMediaCategories(type)
        return countLocalMediaWork(type)
    }

    // Makes the movie and then the series catalog ready locally; returns their row count.
    private suspend fun finalizeProSetupWarmCacheWork(onProgress: ((String, Int, Int) -> Unit)?): Int {
        // Progress calls are ("MOVIE", 0, 2), ("SERIES", 1, 2) and a final ("", 2, 2). The
        // returned sum counts the rows present after each step.
        val types = listOf(CatalogType.MOVIE, CatalogType.SERIES)
        var rows = 0
        types.forEachIndexed { index, type ->
            onProgress?.invoke(type.name, index, types.size)
            rows += ensureNetflixLocalReadyWork(type)
        }
        onProgress?.invoke("", types.size, types.size)
        return rows
    }

    /**
     * Repacks the single response into a batch result so the batch metadata writers can be used.
     * Live and other types return false without writing.
     */
    private suspend fun applyResolvedDetailsToLocalDbWork(
        localId: Long,
        response: CloudMediaResolveResponse,
        type: ContentType
    ): Boolean {
        val item = CloudMediaResolveBatchResult(
            localId = localId.toString(),
            providerTitle = response.providerTitle,
            ok = response.ok,
            title = response.title,
            tmdbTitle = response.tmdbTitle,
            tmdbId = response.tmdbId,
            year = response.year,
            rating = response.rating,
            overview = response.overview,
            poster = response.poster,
            backdrop = response.backdrop,
        )
        return when (type) {
            ContentType.MOVIE -> applyMovieResolvedMetadata(localId, item)
            ContentType.SERIES -> applySeriesResolvedMetadata(localId, item)
            else -> false
        }
    }

    // The next rebuild starts from an unbuilt local catalog.
    private suspend fun invalidate(type: CatalogType) =
        meta.put(CatalogMetaEntity(localCatalogKey(type), "0"))

    // Loads the target categories (all visible ones when null) into the local tables the FTS
    // search index follows; progress is (done, total) categories.
    private suspend fun refreshSearchIndexLocked(
        type: CatalogType,
        targetCategories: Set<Long>?,
        onProgress: ((Int, Int) -> Unit)?,
        useMemoryBuffer: Boolean
    ) {
        // Takes every usable category rather than the whitelist order; targetCategories narrows
        // the set, and null keeps all of them.
        val categories = allVisibleCategoryEntities(type)
            .filter { targetCategories == null || it.categoryId in targetCategories }
        importLocalMediaCategories(type, categories, false) { done, total, _ -> onProgress?.invoke(done, total) }
        // Clears the dirty flag set by ensureGlobalSearchReady once the import returns.
        meta.put(CatalogMetaEntity("search_dirty:${type.name}", "0"))
    }

    private fun normalizeTitleKey(title: String): String = MediaTitleNormalizer.normalizedSearchKey(title)

    /**
     * The first occurrence of each key wins, which keeps items from earlier tiers ahead.
     */
    private fun dedupProviderVariant(items: List<LibraryItem>): List<LibraryItem> = items.distinctBy { it.key }

    // Rows not synced within the category TTL count as stale recommendations.
    private fun recommendationTtlMillis(): Long = TTL_48H

    private fun err(message: String) {
        Log.e(TAG, message)
    }

    companion object {
        /**
         * Items requested per rail in one bootstrap call.
         */
        private const val CLOUD_BOOTSTRAP_RAIL_LIMIT = 80
        /**
         * Items requested per rail by preloadOneCloudRail.
         */
        private const val CLOUD_RAIL_FETCH_LIMIT = 120
        /**
         * Rows read per rail when rebuilding matched rails.
         */
        private const val CLOUD_RAIL_READ_LIMIT = 200
        /**
         * Holds the last cloud sync time in ms; KEY_DISCOVERY_LAST_SYNC_MS below has the same
         * string.
         */
        private const val KEY_DISCOVERY_LAST_SYNC = "discovery:last_sync"
        /**
         * Same string as KEY_DISCOVERY_MANIFEST_VERSION, so both names address one meta row.
         */
        private const val KEY_DISCOVERY_VERSION = "discovery:manifest:version"
        private const val KEY_LAST_CATS_REFRESH = "last_cats_refresh"
        private const val KEY_LAST_CATS_REFRESH_LIVE = "last_live_cats_refresh"
        private const val KEY_LIVE_SEARCH_INDEX_REFRESH = "live_search_index:last"
        private const val KEY_PROVIDER_BACKFILL_COMPLETE = "provider_backfill:complete"
        private const val KEY_PROVIDER_CLOUD_FILTER_LAST = "provider_cloud_filter:last"
        /**
         * These have the same strings as the RECENT_*_CATEGORIES_KEY constants below, so both
         * names address one stored list.
         */
        private const val KEY_RECENT_LIVE_CATS = "recent_live_cats"
        private const val KEY_RECENT_MOVIE_CATS = "recent_movie_cats"
        private const val KEY_RECENT_SERIES_CATS = "recent_series_cats"
        private const val MANUAL_CATALOG_CATEGORY_LIMIT = 15
        private const val RECENT_CATEGORY_WARM_LIMIT = 4
        private const val SMART_MATCH_SCAN_CATEGORY_LIMIT = 8
        private const val TAG = "CatalogRepository"
        /**
         * Matches the first four-digit number from 1900 to 2099 in a title and captures it as
         * group 1.
         */
        private val YEAR_RE = Regex("(19\\d{2}|20\\d{2})")
        private const val KEY_DISCOVERY_MANIFEST_VERSION = "discovery:manifest:version"
        private const val KEY_DISCOVERY_LAST_SYNC_MS = "discovery:last_sync"
        private const val RECENT_MOVIE_CATEGORIES_KEY = "recent_movie_cats"
        private const val RECENT_SERIES_CATEGORIES_KEY = "recent_series_cats"
        private const val RECENT_LIVE_CATEGORIES_KEY = "recent_live_cats"
        /**
         * Upper bound on category ids chosen for a manual refresh.
         */
        private const val MAX_SEARCH_CATEGORIES = 15
        private const val PAGE_SIZE = 120
        private const val PAGE_LIVE = 120_000
        private const val ONLINE_QUERY_PACE_MS = 190L
        private data class ComparablePart(val value: String, val time: Long?, val number: Int?)
    }
}

/** A rail at once from what is stored: the discovery rail or the local fallback for its key. */
suspend fun loadMoviesRailInstant(limit: Int, repo: CatalogRepository, railKey: String): List<LibraryItem> =
    repo.moviesFastRailPreview(railKey, limit)

/**
 * Series form of loadMoviesRailInstant, forwarding the same arguments to seriesFastRailPreview.
 */
suspend fun loadSeriesRailInstant(limit: Int, repo: CatalogRepository, railKey: String): List<LibraryItem> =
    repo.seriesFastRailPreview(railKey, limit)

/**
 * The provider movies behind TMDB results, in TMDB order: matched by TMDB id, else by normalized
 * title and year. Results the provider does not stream are left out; each movie comes once.
 */
suspend fun loadMoviesFromTmdb(limit: Int, results: List<TmdbResult>, repo: CatalogRepository): List<LibraryItem> =
    with(repo) {
        // with(repo) gives access to the internal DAO fields and to the member extension
        // toMovieLibraryItem. Results with neither title nor name are skipped, and the limit is
        // applied after de-duplication, so it counts distinct movies.
        results.mapNotNull { r ->
            val title = r.title ?: r.name ?: return@mapNotNull null
            (movies.byTmdbId(r.id.toLong())
                ?: movies.variantsByNormalizedTitle(MediaTitleNormalizer.normalizedSearchKey(title), r.inferredYear(), 1).firstOrNull())
                ?.takeUnless { MediaCatalogFilter.shouldSkipTitle(it.name) }
                ?.toMovieLibraryItem()
        }.distinctBy { it.key }.take(limit)
    }

/**
 * Series take the TMDB name before the title; matching, filtering and de-duplication follow
 * loadMoviesFromTmdb.
 */
suspend fun loadSeriesFromTmdb(limit: Int, results: List<TmdbResult>, repo: CatalogRepository): List<LibraryItem> =
    with(repo) {
        results.mapNotNull { r ->
            val title = r.name ?: r.title ?: return@mapNotNull null
            (series.byTmdbId(r.id.toLong())
                ?: series.variantsByNormalizedTitle(MediaTitleNormalizer.normalizedSearchKey(title), r.inferredYear(), 1).firstOrNull())
                ?.takeUnless { MediaCatalogFilter.shouldSkipTitle(it.name) }
                ?.toSeriesLibraryItem()
        }.distinctBy { it.key }.take(limit)
    }
