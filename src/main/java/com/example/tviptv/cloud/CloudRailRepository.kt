/*
 * Serves movie and series discovery rails from one cloud bootstrap response, kept in memory for
 * ten minutes. Each rail request goes through bootstrap, which reuses the cached response while it
 * is fresh and fetched with at least the requested per-rail limit, and otherwise fetches again.
 * The matching rail's raw items are then cut to the limit and turned into LibraryItem objects;
 * items with unusable titles are dropped. The three volatile fields are the shared cache state
 * that bootstrap writes and the other methods read.
 */
package com.example.tviptv.cloud

import android.content.Context
import com.example.tviptv.R
import com.example.tviptv.library.ContentType
import com.example.tviptv.library.LibraryItem
import com.example.tviptv.localization.uiText
import com.example.tviptv.util.MediaCatalogFilter
import com.example.tviptv.util.MediaTitleNormalizer
import java.util.concurrent.CancellationException

/** Cloud (TMDB) discovery rails built from a cached cloud bootstrap response. */
object CloudRailRepository {
    /**
     * Ten minutes, or 600,000 ms; a cached response older than this is treated as missing.
     */
    private const val BOOTSTRAP_TTL_MS = 10 * 60 * 1000L

    /**
     * Rail keys paired with English labels; the keys are the ones railTitle maps to localized
     * strings.
     */
    val movieRails: List<Pair<String, String>> = listOf(
        "popular" to "Popular",
        "top_rated" to "Top rated",
        "trending" to "Trending",
        "now_playing" to "Now playing",
        "upcoming" to "Upcoming",
        "genre_action" to "Action",
        "genre_comedy" to "Comedy",
        "genre_horror" to "Horror",
        "genre_thriller" to "Thriller",
        "genre_drama" to "Drama",
        "genre_sci_fi" to "Sci-Fi",
        "genre_animation" to "Animation",
        "genre_family" to "Family",
        "genre_crime" to "Crime",
        "genre_documentary" to "Documentary",
    )

    val seriesRails: List<Pair<String, String>> = listOf(
        "popular" to "Popular",
        "top_rated" to "Top rated",
        "trending" to "Trending",
        "on_the_air" to "On the air",
        "airing_today" to "Airing today",
        "genre_drama" to "Drama",
        "genre_crime" to "Crime",
        "genre_comedy" to "Comedy",
        "genre_action_adventure" to "Action & Adventure",
        "genre_mystery" to "Mystery",
        "genre_sci_fi_fantasy" to "Sci-Fi & Fantasy",
        "genre_animation" to "Animation",
        "genre_documentary" to "Documentary",
    )

    /**
     * The cached response, the per-rail cap it was fetched with, and when it was saved, all
     * written together after a successful fetch.
     */
    @Volatile private var bootstrapCache: CloudDiscoveryBootstrapResponse? = null
    @Volatile private var bootstrapLimit: Int = 0
    @Volatile private var bootstrapSavedAtMs: Long = 0L

    /**
     * Returns null when the cloud is disabled or the fetch fails; a failed fetch leaves any
     * earlier cache in place.
     */
    private suspend fun bootstrap(context: Context, limit: Int): CloudDiscoveryBootstrapResponse? {
        if (!IptvCloudConfig.ENABLED) return null
        // The cap is clamped to 1..5000, so a limit of 0 asks for 1 item and 9000 asks for 5000.
        val cap = limit.coerceIn(1, 5000)
        val now = System.currentTimeMillis()
        // The cache is reused only for an equal or smaller cap: after a prefetch at 5000, a rail
        // call at 200 hits the cache, but after a fetch at 200, a call at 300 fetches again.
        bootstrapCache
            ?.takeIf { cap <= bootstrapLimit && now - bootstrapSavedAtMs < BOOTSTRAP_TTL_MS }
            ?.let { return it }
        return runCatching {
            IptvCloudClient.api(context.applicationContext).discoveryBootstrap(
                appKey = IptvCloudConfig.APP_KEY,
                limitPerRail = cap,
            )
        }
            .getOrElse { err ->
                if (err is CancellationException) throw err
                return null
            }
            .also { response ->
                bootstrapCache = response
                bootstrapLimit = cap
                bootstrapSavedAtMs = now
            }
    }

    /**
     * Fetches with the largest cap by default, so later rail calls with smaller limits can be
     * served from the cache.
     */
    suspend fun prefetchBootstrap(context: Context, limit: Int = 5000): Boolean =
        bootstrap(context, limit) != null

    /**
     * Checks only freshness, not the cap, so a true result does not mean every limit will be
     * served from the cache.
     */
    suspend fun hasCachedBootstrap(): Boolean {
        val now = System.currentTimeMillis()
        return bootstrapCache != null && now - bootstrapSavedAtMs < BOOTSTRAP_TTL_MS
    }

    /**
     * An unknown railKey or a missing response gives an empty list; fewer than limit items can
     * come back because untitled or filtered items are dropped after take.
     */
    suspend fun movieRail(context: Context, railKey: String, limit: Int = 200): List<LibraryItem> =
        bootstrap(context, limit)
            ?.rails
            ?.movie
            .orEmpty()
            .firstOrNull { it.key == railKey }
            ?.items
            .orEmpty()
            .take(limit.coerceAtLeast(1))
            .mapNotNull { toLibraryItem(it, "movie") }

    suspend fun seriesRail(context: Context, railKey: String, limit: Int = 200): List<LibraryItem> =
        bootstrap(context, limit)
            ?.rails
            ?.series
            .orEmpty()
            .firstOrNull { it.key == railKey }
            ?.items
            .orEmpty()
            .take(limit.coerceAtLeast(1))
            .mapNotNull { toLibraryItem(it, "series") }

    /**
     * Matches the key prefixes that toLibraryItem gives to every item it builds.
     */
    fun isCloudItem(item: LibraryItem): Boolean =
        item.key.startsWith(CLOUD_MOVIE_PREFIX) || item.key.startsWith(CLOUD_SERIES_PREFIX)

    fun railTitle(context: Context, mediaType: String, railKey: String): String {
        val resId = when (railKey) {
            "popular" -> R.string.runtime_rail_popular
            "top_rated" -> R.string.runtime_rail_top_rated
            "trending" -> R.string.runtime_rail_trending
            "now_playing" -> R.string.runtime_rail_now_playing
            "upcoming" -> R.string.runtime_rail_upcoming
            "genre_action" -> R.string.runtime_rail_action
            "genre_comedy" -> R.string.runtime_rail_comedy
            "genre_horror" -> R.string.runtime_rail_horror
            "genre_thriller" -> R.string.runtime_rail_thriller
            "genre_drama" -> R.string.runtime_rail_drama
            "genre_sci_fi" -> R.string.runtime_rail_sci_fi
            "genre_sci_fi_fantasy" -> R.string.runtime_rail_sci_fi_fantasy
            "genre_animation" -> R.string.runtime_rail_animation
            "genre_family" -> R.string.runtime_rail_family
            "genre_crime" -> R.string.runtime_rail_crime
            "genre_documentary" -> R.string.runtime_rail_documentary
            "on_the_air" -> R.string.runtime_rail_on_the_air
            "airing_today" -> R.string.runtime_rail_airing_today
            "genre_mystery" -> R.string.runtime_rail_mystery
            "genre_action_adventure" -> R.string.runtime_rail_action_adventure
            else -> null
        }
        // Falls back to the key with underscores turned into spaces and the first letter
        // capitalized, so "genre_western" becomes "Genre western".
        resId?.let { context.uiText(it) }?.let { return it }
        return railKey.replace('_', ' ').replaceFirstChar { if (it.isLowerCase()) it.titlecase() else it.toString() }
    }

    private fun toLibraryItem(item: CloudRailItem, mediaType: String): LibraryItem? {
        // The first non-blank title wins, in the order provider, catalog, title, original.
        val rawTitle = item.providerTitle?.trim().orEmpty()
            .ifBlank { item.catalogTitle?.trim().orEmpty() }
            .ifBlank { item.title?.trim().orEmpty() }
            .ifBlank { item.originalTitle?.trim().orEmpty() }
        if (rawTitle.isBlank()) return null
        val parsed = MediaTitleNormalizer.parse(rawTitle)
        // Keeps the raw title when normalizing leaves nothing.
        val title = parsed.cleanTitle.ifBlank { rawTitle }
        if (title.isBlank() || MediaTitleNormalizer.isBadDisplayTitle(title)) return null
        if (MediaCatalogFilter.shouldSkipTitle(title)) return null
        val type = if (mediaType == "series") ContentType.SERIES else ContentType.MOVIE
        val stableId = stablePositiveId(mediaType, item.tmdbId, title)
        val prefix = if (mediaType == "series") CLOUD_SERIES_PREFIX else CLOUD_MOVIE_PREFIX
        return LibraryItem(
            key = "$prefix${item.tmdbId ?: stableId}",
            type = type,
            id = stableId,
            title = title,
            posterUrl = item.poster,
            tmdbId = item.tmdbId?.toInt(),
            year = item.year ?: parsed.year,
            rating = item.rating,
            overview = item.overview,
            addedAt = System.currentTimeMillis(),
            containerExt = item.containerExt?.trim()?.takeIf { it.isNotBlank() }
                ?: item.containerExtension?.trim()?.takeIf { it.isNotBlank() },
        )
    }

    /**
     * Gives a positive id: the tmdbId if there is one, else a hash of "mediaType|title"; a hash of
     * -42 becomes 42.
     */
    private fun stablePositiveId(mediaType: String, tmdbId: Long?, title: String): Long {
        val raw = tmdbId ?: "$mediaType|$title".hashCode().toLong()
        val positive = kotlin.math.abs(raw)
        // A result that is zero, or still negative after abs on Long.MIN_VALUE, becomes 1.
        return positive.takeIf { it > 0L } ?: 1L
    }

    private const val CLOUD_MOVIE_PREFIX = "CLOUD_MOVIE:"
    private const val CLOUD_SERIES_PREFIX = "CLOUD_SERIES:"
}
