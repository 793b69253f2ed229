/*
 * Pulls movie or series metadata from the cloud catalog in pages of up to 500 and writes it onto
 * local rows matched by stream id. Each item is resolved to an id, display title, cover and year,
 * then passed to updateMetadata on the movie or series store. The result is the number of update
 * calls made.
 */
package com.example.tviptv.catalog

import android.util.Log
import com.example.tviptv.cloud.IptvCloudClient
import com.example.tviptv.cloud.IptvCloudConfig
import com.example.tviptv.db.CatalogType
import com.example.tviptv.util.MediaTitleNormalizer
import kotlinx.coroutines.CancellationException

suspend fun CatalogRepository.pullCloudMetadataIntoLocalDbWork(type: CatalogType, maxItems: Int): Int {
    // Returns 0 without any request when the cloud is disabled or the type is LIVE.
    if (!IptvCloudConfig.ENABLED) return 0
    if (type != CatalogType.MOVIE && type != CatalogType.SERIES) return 0

    val cloudType = if (type == CatalogType.SERIES) "series" else "movie"
    val limit = 500
    var offset = 0
    var updated = 0
    // Captured once so every row written in this run shares the same timestamps.
    val now = System.currentTimeMillis()

    // maxItems bounds the starting offset, not the item count: with maxItems 700, pages at offsets
    // 0 and 500 are both fetched.
    while (offset < maxItems) {
        val page = try {
            IptvCloudClient.api(context).catalogItems(
                appKey = IptvCloudConfig.APP_KEY,
                mediaType = cloudType,
                limit = limit,
                offset = offset
            )
        } catch (error: CancellationException) {
            // Rethrown so coroutine cancellation is not treated as a fetch failure.
            throw error
        } catch (error: Throwable) {
            Log.w("CatalogRepository", "pullCloudMetadataIntoLocalDb failed type=$type offset=$offset", error)
            // Other errors end the run but keep the count of updates already made.
            return updated
        }

        val items = page.items
        if (items.isEmpty()) break
        // The id is providerStreamId, else the text after ':' in streamKey, so "movie:42" gives
        // 42; items with neither are skipped.
        items.forEach { item ->
            val streamId = item.providerStreamId?.trim()?.toLongOrNull()
                ?: item.streamKey?.substringAfter(':', "")?.toLongOrNull()
                ?: return@forEach
            // Takes the first non-blank trimmed title in this order, or empty when none exists.
            val rawTitle = listOf(
                item.cleanTitle,
                item.tmdbTitle,
                item.title,
                item.providerTitle
            ).firstNotNullOfOrNull { it?.trim()?.takeIf { text -> text.isNotBlank() } }.orEmpty()
            val parsed = MediaTitleNormalizer.parse(rawTitle)
            val cleanTitle = parsed.cleanTitle.takeIf { it.isNotBlank() } ?: rawTitle
            // A bad display title becomes null, so the update reuses the row's current name, or
            // empty if no row exists.
            val normalizedCleanTitle = cleanTitle.takeUnless { MediaTitleNormalizer.isBadDisplayTitle(it) }
            val cover = item.providerPoster?.trim()?.takeIf { it.isNotBlank() }
                ?: item.poster?.trim()?.takeIf { it.isNotBlank() }
            val year = item.year ?: parsed.year

            when (type) {
                CatalogType.MOVIE -> {
                    movies.updateMetadata(
                        streamId = streamId,
                        name = normalizedCleanTitle ?: movies.byId(streamId)?.name.orEmpty(),
                        posterUrl = cover,
                        year = year,
                        tmdbId = item.tmdbId?.takeIf { it > 0 },
                        overview = item.overview,
                        rating = item.rating,
                        backdropUrl = item.backdrop,
                        metadataUpdatedAt = now,
                        updatedAt = now
                    )
                    updated += 1
                }
                CatalogType.SERIES -> {
                    series.updateMetadata(
                        seriesId = streamId,
                        name = normalizedCleanTitle ?: series.byId(streamId)?.name.orEmpty(),
                        posterUrl = cover,
                        year = year,
                        tmdbId = item.tmdbId?.takeIf { it > 0 },
                        overview = item.overview,
                        rating = item.rating,
                        backdropUrl = item.backdrop,
                        metadataUpdatedAt = now,
                        updatedAt = now
                    )
                    updated += 1
                }
                // Unreachable after the early return, but keeps the when exhaustive.
                CatalogType.LIVE -> Unit
            }
        }

        // A page shorter than the limit means the catalog has no more items.
        if (items.size < limit) break
        offset += items.size
    }

    return updated
}
