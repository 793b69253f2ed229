package com.example.tviptv.catalog

import androidx.room.withTransaction
import com.example.tviptv.cloud.CloudDiscoveryRailBundle
import com.example.tviptv.cloud.IptvCloudApi
import com.example.tviptv.cloud.IptvCloudConfig
import com.example.tviptv.db.CatalogDatabase
import com.example.tviptv.db.CatalogMetaDao
import com.example.tviptv.db.CatalogMetaEntity
import com.example.tviptv.db.CloudCatalogTitleDao

class CatalogRepository(
    private val db: CatalogDatabase,
    private val meta: CatalogMetaDao,
    private val cloudTitles: CloudCatalogTitleDao,
) {

    private val TTL_48H = 48L * 60 * 60 * 1000

    companion object

    // Fetches the discovery bootstrap unless cached rows exist and the last sync is still fresh.
    // Returns the number of titles saved.
    private suspend fun preloadCloudBootstrap(
        cloud: IptvCloudApi,
        force: Boolean,
    ): Int {
        // A failed count is treated as no rows, forcing a fetch.
        val hasRows = runCatching { cloudTitles.countAll() > 0 }.getOrElse { false }
        // A missing or unparseable timestamp counts as 0, which is never fresh.
        val lastSyncMs = meta.get("discovery:last_sync")?.toLongOrNull() ?: 0L
        val ttlFresh = (System.currentTimeMillis() - lastSyncMs) < TTL_48H

        if (!force && hasRows && ttlFresh) return 0

        val response = runCatching {
            cloud.discoveryBootstrap(IptvCloudConfig.APP_KEY, 80)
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
        // Sync metadata is written only when something was saved, so an empty result is retried on
        // the next call instead of waiting out the TTL.
        if (total <= 0) return total

        meta.put(
            CatalogMetaEntity(
                key = "discovery:manifest:version",
                value = response.manifest?.version?.ifBlank { System.currentTimeMillis().toString() }
                    ?: System.currentTimeMillis().toString(),
            ),
        )
        meta.put(
            CatalogMetaEntity(
                key = "discovery:last_sync",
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
            // Positions are 1-based and follow the source index, so dropped items leave gaps; for
            // example, items 1 and 3 remain when item 2 maps to null.
            val entities = rail.items.mapIndexedNotNull { idx, cloudItem ->
                cloudItem.toCloudCatalogTitleEntity(
                    mediaType = mediaType,
                    railKey = railKey,
                    position = idx + 1,
                    now = now,
                )
            }
            if (entities.isEmpty()) return@forEach
            val cachedCount = cloudTitles.countRail(mediaType, railKey)
            val shouldReplaceRail = canReplaceCachedRows(
                cachedCount = cachedCount,
                incomingCount = entities.size,
            )
            // Clearing and upserting share one transaction, so readers never see a rail emptied
            // but not yet refilled.
            db.withTransaction {
                if (shouldReplaceRail) {
                    cloudTitles.clearRailLegacy(mediaType, railKey)
                    cloudTitles.clearRail(mediaType, railKey)
                }
                cloudTitles.upsertAll(entities)
            }
            // Counts entities written, not distinct new rows.
            inserted += entities.size
        }
        return inserted
    }

}
