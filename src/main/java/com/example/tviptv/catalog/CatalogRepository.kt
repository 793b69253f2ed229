package com.example.tviptv.catalog

import android.content.Context
import com.example.tviptv.db.CatalogDatabase
import com.example.tviptv.db.CatalogType
import com.example.tviptv.prefs.XtreamCreds
import com.example.tviptv.provider.ContentProviderRepository
import com.example.tviptv.xtream.Category
import java.util.concurrent.TimeUnit
import kotlin.text.Regex

class CatalogRepository(
    internal val context: Context,
    internal val provider: ContentProviderRepository,
    private val creds: XtreamCreds
) {
    private val db = CatalogDatabase.get(context)

    internal val cats = db.categoryDao()
    internal val movies = db.movieDao()
    internal val series = db.seriesDao()
    internal val live = db.liveDao()
    internal val meta = db.metaDao()
    internal val discoveryRails = db.discoveryRailDao()
    internal val cloudTitles = db.cloudCatalogTitleDao()

    /**
     * 48 * 3,600,000 = 172,800,000 ms.
     */
    private val TTL_48H = TimeUnit.HOURS.toMillis(48L)
    private val TTL_10M = TimeUnit.MINUTES.toMillis(10L)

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

        // Because lastRefresh is the newest of all four keys, one recently refreshed type keeps
        // every type from being refreshed here until 48h pass. A missing timestamp (0) always
        // counts as stale.
        if (noCategories || now - lastRefresh > TTL_48H) {
            refreshCategories()
        }
    }

    private suspend fun ensureCategoriesLoadedForType(type: CatalogType) {
        val now = System.currentTimeMillis()
        // Falls back to the shared refresh key when no per-type timestamp is stored.
        val lastRefresh = (meta.get(categoryRefreshKey(type)) ?: meta.get(KEY_LAST_CATS_REFRESH))
            ?.toLongOrNull() ?: 0L
        // Exactly 48h since the last refresh still counts as fresh. Otherwise only this type is
        // reloaded.
        if (cats.count(type) > 0 && now - lastRefresh <= TTL_48H) {
            return
        }
        refreshCategories(type)
    }

    suspend fun listCategories(type: CatalogType): List<Category> {
        ensureCategoriesLoaded(type)
        // Numeric categoryId becomes the String id that Category takes.
        return visibleCategoryEntities(type).map { c ->
            Category(c.categoryId.toString(), c.name)
        }

    }

    companion object {
        private const val CLOUD_BOOTSTRAP_RAIL_LIMIT = 80
        private const val CLOUD_RAIL_FETCH_LIMIT = 120
        private const val CLOUD_RAIL_READ_LIMIT = 200
        private const val KEY_DISCOVERY_LAST_SYNC = "discovery:last_sync"
        private const val KEY_DISCOVERY_VERSION = "discovery:manifest:version"
        private const val KEY_LAST_CATS_REFRESH = "last_cats_refresh"
        private const val KEY_LAST_CATS_REFRESH_LIVE = "last_live_cats_refresh"
        private const val KEY_LIVE_SEARCH_INDEX_REFRESH = "live_search_index:last"
        private const val KEY_PROVIDER_BACKFILL_COMPLETE = "provider_backfill:complete"
        private const val KEY_PROVIDER_CLOUD_FILTER_LAST = "provider_cloud_filter:last"
        private const val KEY_RECENT_LIVE_CATS = "recent_live_cats"
        private const val KEY_RECENT_MOVIE_CATS = "recent_movie_cats"
        private const val KEY_RECENT_SERIES_CATS = "recent_series_cats"
        private const val MANUAL_CATALOG_CATEGORY_LIMIT = 15
        private const val RECENT_CATEGORY_WARM_LIMIT = 4
        private const val SMART_MATCH_SCAN_CATEGORY_LIMIT = 8
        private const val TAG = "CatalogRepository"
        /**
         * Matches 1900–2099 anywhere in the text, since it is unanchored, including inside longer
         * digit runs such as "12024".
         */
        private val YEAR_RE = Regex("(19\\d{2}|20\\d{2})")
    }
}
