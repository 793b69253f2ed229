package com.example.tviptv.catalog

import android.content.Context
import com.example.tviptv.cloud.IptvCloudClient
import com.example.tviptv.cloud.IptvCloudConfig
import com.example.tviptv.db.CatalogMetaDao
import com.example.tviptv.db.CatalogMetaEntity
import com.example.tviptv.db.CloudCatalogTitleDao
import com.example.tviptv.db.SeriesDao
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class CatalogRepository(
    private val context: Context,
    private val series: SeriesDao,
    private val meta: CatalogMetaDao,
    private val cloudTitles: CloudCatalogTitleDao
) {

    companion object {
        private const val KEY_DISCOVERY_MANIFEST_VERSION = "discovery:manifest:version"
        private const val KEY_DISCOVERY_LAST_SYNC_MS = "discovery:last_sync"
    }

    // Preloads the whole cloud catalog: bootstrap first, otherwise every movie and series rail
    // from the discovery manifest (or the allowed rail keys when the manifest lists none).
    suspend fun preloadFullCloudCatalog(force: Boolean): Int = withContext(Dispatchers.IO) {
        if (!IptvCloudConfig.ENABLED) return@withContext 0
        val cloud = IptvCloudClient.api(context.applicationContext)
        val quick = preloadCloudBootstrap(cloud, force)
        // A non-zero bootstrap count ends the preload here, so manifest rails are fetched only
        // when bootstrap stored nothing.
        if (quick > 0) return@withContext quick
        val manifest = runCatching {
            cloud.discoveryManifest(IptvCloudConfig.APP_KEY)
        }.getOrNull()
        // Only a manifest that answered not-ok aborts with 0; a failed request leaves it null and
        // falls through to the allowed rail keys.
        if (manifest != null && !manifest.ok) return@withContext 0
        val version = manifest?.version.orEmpty()
        // Read before any rail loads, so it counts titles stored by earlier runs; a failed count
        // reads as 0.
        val manifestCount = runCatching { cloudTitles.countAll() }.getOrDefault(0)

        val rails = manifest?.rails
        val movieKeys = rails?.movie.orEmpty()
            .filter { it.key.isNotBlank() }
            .map { it.key to it.count }
        val seriesKeys = rails?.series.orEmpty()
            .filter { it.key.isNotBlank() }
            .map { it.key to it.count }
        val movieRails = if (movieKeys.isNotEmpty()) movieKeys else allowedCloudMovieRailKeys().map { it to 0 }
        val seriesRails = if (seriesKeys.isNotEmpty()) seriesKeys else allowedCloudSeriesRailKeys().map { it to 0 }

        var total = 0
        for ((key, expected) in movieRails) {
            total += preloadOneCloudRail(cloud, "movie", key, expected, force)
        }
        for ((key, expected) in seriesRails) {
            total += preloadOneCloudRail(cloud, "series", key, expected, force)
        }
        // Sync metadata is also refreshed when this run stored nothing but earlier titles exist.
        if (total > 0 || manifestCount > 0) {
            // A blank or missing manifest version is labelled with the current epoch milliseconds.
            val versionLabel = version.ifBlank { System.currentTimeMillis().toString() }
            meta.put(CatalogMetaEntity(KEY_DISCOVERY_MANIFEST_VERSION, versionLabel))
            meta.put(CatalogMetaEntity(KEY_DISCOVERY_LAST_SYNC_MS, System.currentTimeMillis().toString()))
        }
        total
    }

}
