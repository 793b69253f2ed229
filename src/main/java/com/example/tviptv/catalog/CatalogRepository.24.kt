package com.example.tviptv.catalog

import com.example.tviptv.db.CatalogType
import com.example.tviptv.db.CategoryDao
import com.example.tviptv.db.CategoryEntity
import com.example.tviptv.db.EpisodeDao
import com.example.tviptv.db.EpisodeEntity
import com.example.tviptv.db.LiveChannelDao
import com.example.tviptv.db.LiveChannelEntity
import com.example.tviptv.db.MetaDao
import com.example.tviptv.db.MovieDao
import com.example.tviptv.db.MovieEntity
import com.example.tviptv.db.RecentSearchDao
import com.example.tviptv.db.SeriesDao
import com.example.tviptv.db.SeriesEntity
import com.example.tviptv.util.MediaCatalogFilter
import com.example.tviptv.util.MediaTitleNormalizer
import com.example.tviptv.xtream.Category
import com.example.tviptv.xtream.SeriesItem
import com.example.tviptv.xtream.StreamItem
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.withContext

class CatalogRepository(
    private val cats: CategoryDao,
    private val movies: MovieDao,
    private val series: SeriesDao,
    private val episodes: EpisodeDao,
    private val liveDao: LiveChannelDao,
    private val meta: MetaDao,
    private val recent: RecentSearchDao,
) {
    /** Briše lokalne preporuke starije od roka (filmovi + serije). */
    suspend fun purgeStarskaPrivremenost() = withContext(Dispatchers.IO) {
        val ms = recommendationTtlMillis()
        // A TTL of zero or less turns the purge off, so nothing is deleted.
        if (ms <= 0L) return@withContext
        // Rows synced before the cutoff are removed. With a TTL of 86_400_000 ms, anything older
        // than one day is deleted.
        val cutoff = System.currentTimeMillis() - ms
        movies.deleteOlderThan(cutoff)
        series.deleteOlderThan(cutoff)
    }

    /**
     * The order is movies, series, live.
     */
    suspend fun counts(): Triple<Int, Int, Int> = Triple(movies.countAll(), series.countAll(), liveDao.countAll())

    suspend fun moviesCount(categoryId: Long?): Int = withContext(Dispatchers.IO) { movies.countByCategory(categoryId) }
    suspend fun seriesCount(categoryId: Long?): Int = withContext(Dispatchers.IO) { series.countByCategory(categoryId) }
    suspend fun liveCount(categoryId: Long?): Int = withContext(Dispatchers.IO) { liveDao.countByCategory(categoryId) }

    fun observeMovies(categoryId: Long?): Flow<List<MovieEntity>> = movies.observePagedByCategory(categoryId, PAGE_SIZE)
    fun observeSeries(categoryId: Long?): Flow<List<SeriesEntity>> = series.observePagedByCategory(categoryId, PAGE_SIZE)
    /**
     * Live lists use a page size of 120_000 rather than 120.
     */
    fun observeLive(categoryId: Long?): Flow<List<LiveChannelEntity>> = liveDao.observePagedByCategory(categoryId, PAGE_LIVE)

    fun observeMovieFavorites(): Flow<List<MovieEntity>> = movies.observeFavorites()
    fun observeSeriesFavorites(): Flow<List<SeriesEntity>> = series.observeFavorites()
    fun observeLiveFavorites(): Flow<List<LiveChannelEntity>> = liveDao.observeFavorites()

    suspend fun movieById(streamId: Long) = withContext(Dispatchers.IO) { movies.byStreamId(streamId) }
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
        liveDao.setFavorite(streamId, value)
    }

    suspend fun recentQueries(limit: Int = 14): List<String> = withContext(Dispatchers.IO) {
        recent.topRecent(limit)
    }

    suspend fun addRecentSearch(query: String) = withContext(Dispatchers.IO) {
        // The query is stored trimmed, and old entries are pruned after every insert.
        recent.bump(query.trim())
        recent.pruneOld()
    }

    suspend fun pruneRecentOld() = withContext(Dispatchers.IO) {
        recent.pruneOld()
    }

    private fun toEntity(category: Category, type: CatalogType): CategoryEntity? {
        // Categories with non-numeric IDs are dropped, because IDs are stored as Long.
        val id = category.categoryId.toLongOrNull() ?: return null
        return CategoryEntity(type, id, category.categoryName)
    }

    private fun toMovieEntity(item: StreamItem, catId: Long, now: Long, adult: String? = null): MovieEntity? {
        val sid = item.streamId ?: return null
        val rawName = item.name?.trim().orEmpty()
        if (rawName.isBlank()) return null
        // The title is checked both raw and after normalization, because cleaning can change the
        // text the filter matches on.
        if (MediaCatalogFilter.shouldSkipTitle(rawName, adult)) return null
        val parsed = MediaTitleNormalizer.parse(rawName)
        // If normalization leaves nothing, the trimmed raw name is stored as the display name.
        val clean = parsed.cleanTitle?.takeIf { it.isNotBlank() } ?: rawName
        if (MediaCatalogFilter.shouldSkipTitle(clean, adult)) return null
        // TMDB IDs that are zero, negative or not numeric are stored as null.
        val tmdb = item.tmdb?.trim()?.toLongOrNull()?.takeIf { it > 0L }
        // The provider value is multiplied by 1000. For example, "1700000000" becomes
        // 1700000000000.
        val added = item.added?.trim()?.toLongOrNull()?.times(1000L)
        val ext = item.containerExtension?.trim()?.lowercase()
        return MovieEntity(
            streamId = sid,
            categoryId = catId,
            name = clean,
            rawName = rawName,
            normalizedName = MediaTitleNormalizer.normalizedSearchKey(clean),
            streamIcon = item.streamIcon?.trim()?.takeIf { it.isNotBlank() },
            tmdbId = tmdb,
            addedSeconds = added,
            containerExtension = ext,
            year = parsed.year ?: guessYear(rawName),
            rating = item.rating5based ?: item.rating?.trim()?.toDoubleOrNull(),
            syncedAt = now,
        )
    }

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

    private fun toLiveEntity(item: StreamItem, catId: Long, adult: String? = null): LiveChannelEntity? {
        val sid = item.streamId ?: return null
        val name = item.name?.trim().orEmpty()
        if (name.isBlank()) return null
        // Live channels use their own filter and skip title normalization, so the name is stored
        // as trimmed.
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
     * The first 19xx or 20xx digit run anywhere in the title is taken, with no word boundary. For
     * "Movie 1999 720p" this gives 1999.
     */
    private fun guessYear(title: String): Int? {
        val m = YEAR_RE.find(title) ?: return null
        val y = m.groupValues.getOrNull(1)?.toIntOrNull() ?: return null
        // Years after next calendar year, or before 1900, return null.
        val max = java.util.Calendar.getInstance().get(java.util.Calendar.YEAR) + 1
        return y.takeIf { it in 1900..max }
    }

    private fun ftsQuery(q: String): String {
        val parsed = MediaTitleNormalizer.parse(q)
        // The search uses the cleaned title with the parsed year appended. "Heat (1995)" becomes
        // roughly "Heat 1995" before FTS escaping.
        val base = parsed.cleanTitle?.takeIf { it.isNotBlank() } ?: q
        val withYear = buildString {
            append(base)
            parsed.year?.let { append(' ').append(it) }
        }
        return FtsQueryBuilder.build(withYear)
    }

    suspend fun purgeMoviesOutsideCategories(categoryIds: List<Long>) = withContext(Dispatchers.IO) {
        val del = movies.deleteOutsideCategories(categoryIds)
        if (del > 0) {
            // Deletions are logged only when at least one row was removed.
            err("purge movies outside categories: $del")
        }
    }

    suspend fun purgeSeriesOutsideCategories(categoryIds: List<Long>) = withContext(Dispatchers.IO) {
        val del = series.deleteOutsideCategories(categoryIds)
        if (del > 0) {
            err("purge series outside categories: $del")
        }
    }

    /** Prvo kategorije koje si nedavno koristio. */
    private suspend fun prioritizedSearchCategories(type: CatalogType): List<CategoryEntity> {
        // If no category passes the visible filter, fall back to every usable provider category
        // rather than searching none.
        val filtered = visibleCategoryEntities(type)
        val usable = filtered.ifEmpty { allVisibleCategoryEntities(type) }
        if (usable.isEmpty()) return emptyList()
        val recentKey = when (type) {
            CatalogType.MOVIE -> "recent_movie_cats"
            CatalogType.SERIES -> "recent_series_cats"
            CatalogType.LIVE -> "recent_live_cats"
        }
        val recentIds = recentCategoryIds(recentKey)
        val byId = usable.associateBy { it.categoryId }
        // Recent IDs that are no longer usable are dropped here. The remaining ones keep their
        // recent order at the front.
        val front = recentIds.mapNotNull { byId[it] }
        // Insertion order is the result order. Recent categories go in first, and putIfAbsent
        // below never moves them.
        val seen = LinkedHashMap<Long, CategoryEntity>()
        front.forEach { seen[it.categoryId] = it }
        // These hints are matched as substrings, so "hd" also matches "fhd" and "uhd", and "tv"
        // matches any name containing those letters.
        val highPriorityNames = when (type) {
            CatalogType.MOVIE -> listOf("movie", "movies", "film", "films", "vod", "kino", "cinema", "4k", "uhd", "fhd", "hd")
            CatalogType.SERIES -> listOf("series", "serije", "shows", "tv show", "season", "sezona", "4k", "uhd", "fhd", "hd")
            CatalogType.LIVE -> listOf("live", "tv")
        }
        // Categories whose names match a hint come first, because true sorts before false when
        // descending. Ties are ordered by lowercase name. With recent [7], categories 3 "Kids", 5
        // "Movies HD" and 7 "Docs" come out as 7, 5, 3.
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

    private suspend fun allVisibleCategoryEntities(type: CatalogType): List<CategoryEntity> {
        return cats.list(type).filter { isUsableProviderCategory(it.name) }
    }

    companion object {
        private const val PAGE_SIZE = 120
        private const val PAGE_LIVE = 120_000
        private const val ONLINE_QUERY_PACE_MS = 190L
        private val YEAR_RE = Regex("""(19\d{2}|20\d{2})""")
        private data class ComparablePart(val value: String, val time: Long?, val number: Int?)
    }
}
