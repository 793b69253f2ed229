package com.example.tviptv.catalog

import android.content.Context
import com.example.tviptv.R
import com.example.tviptv.db.CatalogType
import com.example.tviptv.db.CategoryDao
import com.example.tviptv.db.DiscoveryRailDao
import com.example.tviptv.db.MovieDao
import com.example.tviptv.db.MovieEntity
import com.example.tviptv.db.SeriesDao
import com.example.tviptv.library.ContentType
import com.example.tviptv.library.LibraryItem
import com.example.tviptv.localization.uiText
import com.example.tviptv.util.MediaCatalogFilter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class CatalogRepository(
    private val context: Context,
    private val cats: CategoryDao,
    private val movies: MovieDao,
    private val series: SeriesDao,
    private val discoveryRails: DiscoveryRailDao,
) {

    /**
     * One tile per usable provider category, with a sample poster taken from that category.
     * [limit] is clamped to 1…500.
     */
    internal suspend fun categoryTilesFromLocalCache(type: CatalogType, limit: Int): List<LibraryItem> =
        cats.list(type)
            .filter { isUsableProviderCategory(it.name) }
            .take(limit.coerceIn(1, 500))
            .map { entity ->
                val poster = when (type) {
                    // Each tile makes its own sample-poster query, so one call can make up to 500
                    // lookups.
                    CatalogType.MOVIE -> movies.samplePosterByCategory(entity.categoryId)
                    CatalogType.SERIES -> series.samplePosterByCategory(entity.categoryId)
                    CatalogType.LIVE -> null
                }
                val idPrefix = if (type == CatalogType.MOVIE) "CATEGORY_MOVIE" else "CATEGORY_SERIES"
                val contentType = if (type == CatalogType.MOVIE) ContentType.MOVIE else ContentType.SERIES
                LibraryItem(
                    "$idPrefix:${entity.categoryId}",
                    contentType,
                    entity.categoryId,
                    if (entity.name.trim().equals("all", ignoreCase = true)) {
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
        // Tiers stop at the first one that yields anything: exact key, then key prefix, then
        // single words. A looser match never mixes with a tighter one. The year check admits
        // entries with year 0, and every entry when the item has no year.
        if (out.isNotEmpty()) return@withContext dedupProviderVariant(out)
        movies.matchByTitlePrefix("$key%")
            .asSequence()
            .filter { year == null || it.year == 0 || it.year == year }
            .forEach { out.add(toMovieLibraryItem(it)) }
        if (out.isNotEmpty()) return@withContext dedupProviderVariant(out)
        // Only words of three or more characters count, at most five. A key like "up" leaves none,
        // so the result is an empty list and no word query runs.
        val words = key.split(' ').map { it.trim() }.filter { it.length >= 3 }.take(5)
        if (words.isEmpty()) return@withContext emptyList()
        movies.matchTitleWords(words)
            .asSequence()
            .filter { year == null || it.year == 0 || it.year == year }
            .forEach { out.add(toMovieLibraryItem(it)) }
        dedupProviderVariant(out)
    }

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
        // These are the same three tiers as the movie lookup, run against series rows.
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

    suspend fun moviesProviderMatchesSnapshot(
        title: String,
        year: Int = 0,
        limit: Int = 80,
    ): List<LibraryItem> = withContext(Dispatchers.IO) {
        val key = normalizeTitleKey(title)
        // A blank key would turn the prefix pattern into a bare "%".
        if (key.isBlank()) return@withContext emptyList()
        val out = mutableListOf<LibraryItem>()
        movies.matchByTitleKey(key)
            .asSequence()
            .filter { year <= 0 || it.year == 0 || it.year == year }
            .forEach { out.add(toMovieLibraryItem(it)) }
        // Unlike the variant lookup, exact and prefix hits are both gathered on every call, with
        // exact hits first. dedupProviderVariant runs over the merged list before the limit is
        // applied.
        movies.matchByTitlePrefix("$key%")
            .asSequence()
            .filter { year <= 0 || it.year == 0 || it.year == year }
            .forEach { out.add(toMovieLibraryItem(it)) }
        dedupProviderVariant(out).take(limit)
    }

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

    suspend fun findMovieMatchesSmart(
        title: String,
        year: Int = 0,
        limit: Int = 80,
        scanLimitCategories: Int = 8,
    ): List<LibraryItem> = withContext(Dispatchers.IO) {
        moviesProviderMatchesSnapshot(title, year, limit)
    }

    suspend fun findSeriesMatchesSmart(
        title: String,
        year: Int = 0,
        limit: Int = 80,
        scanLimitCategories: Int = 8,
    ): List<LibraryItem> = withContext(Dispatchers.IO) {
        seriesProviderMatchesSnapshot(title, year, limit)
    }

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
            fun fromEntities(list: List<MovieEntity>): List<LibraryItem> =
                list.filter { !MediaCatalogFilter.shouldSkipTitle(it.name) }.map(::toMovieLibraryItem)
            // Discovery rail rows win whenever any survive the title filter. Otherwise the key,
            // compared case-insensitively, picks a local fallback, and unknown keys use the recent
            // list.
            var primary = fromEntities(discoveryRails.movieRail(railKey, limit))
            if (primary.isNotEmpty()) return@withContext primary
            primary = when (railKey.lowercase()) {
                "popular" -> fromEntities(movies.recentAllLimit(limit))
                "top_rated", "now_playing", "upcoming" -> fromEntities(movies.newestYearLimit(limit))
                "trending" -> fromEntities(movies.updatedAllLimit(limit))
                else -> fromEntities(movies.recentAllLimit(limit))
            }
            primary
        }

}
