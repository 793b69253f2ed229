/*
 * Fills in missing movie or series metadata by sending catalog rows, in chunks, to the cloud
 * batch-resolve endpoint and applying each result through the repository. The function loads rows
 * for the requested type only. It builds one request item per row that has a non-blank lookup
 * title, then maps the response back to local ids before calling that type's apply method.
 * Progress is reported after every chunk. The return value counts the rows for which the apply
 * method returned true.
 */
package com.example.tviptv.catalog

import com.example.tviptv.cloud.CloudMediaResolveBatchItem
import com.example.tviptv.cloud.CloudMediaResolveBatchRequest
import com.example.tviptv.cloud.CloudMediaResolveBatchResult
import com.example.tviptv.cloud.IptvCloudClient
import com.example.tviptv.cloud.IptvCloudConfig
import com.example.tviptv.db.CatalogType

/**
 * Returns the number of rows whose metadata was applied. It returns 0 early when the cloud is
 * disabled, when the type is neither MOVIE nor SERIES, or when no rows need metadata.
 */
suspend fun CatalogRepository.enrichMissingMetadataFromCloudWork(
    type: CatalogType,
    maxItems: Int,
    chunkSize: Int,
    onProgress: ((processed: Int, total: Int, resolved: Int) -> Unit)? = null
): Int {
    if (!IptvCloudConfig.ENABLED) return 0
    if (type != CatalogType.MOVIE && type != CatalogType.SERIES) return 0

    // Both bounds are clamped. A maxItems of 0 becomes 1 and 9000 becomes 5000. A chunkSize of 200
    // becomes 150, so 5000 rows produce 34 requests.
    val safeLimit = maxItems.coerceIn(1, 5000)
    val safeChunk = chunkSize.coerceIn(10, 150)

    // Only the list for the requested type is queried and the other stays empty, which is why
    // totalCount reads the size of the matching list.
    val movieItems = if (type == CatalogType.MOVIE)
        movies.listCloudRailMoviesNeedingMetadata(allowedCloudMovieRailKeys(), safeLimit)
    else
        emptyList()

    val seriesItems = if (type == CatalogType.SERIES)
        series.listCloudRailSeriesNeedingMetadata(allowedCloudSeriesRailKeys(), safeLimit)
    else
        emptyList()

    val totalCount = if (type == CatalogType.MOVIE) movieItems.size else seriesItems.size
    if (totalCount <= 0) return 0

    val api = IptvCloudClient.api(context.applicationContext)
    var enrichedCount = 0
    var processedCount = 0

    if (type == CatalogType.MOVIE) {
        movieItems.chunked(safeChunk).forEach { chunk ->
            val requestItems = chunk.mapNotNull { item ->
                val title = metadataLookupTitle(item.name)
                // Rows with a blank lookup title are left out of the request, but they still count
                // as processed because processedCount adds the chunk size, not the request size.
                if (title.isBlank()) return@mapNotNull null
                CloudMediaResolveBatchItem(
                    localId = item.streamId.toString(),
                    providerStreamId = item.streamId.toString(),
                    providerTitle = title,
                    type = "movie",
                    year = item.year,
                    tmdbId = item.tmdbId
                )
            }

            if (requestItems.isNotEmpty()) {
                // runCatching turns any thrown error into null. A failed chunk is then skipped
                // instead of stopping the remaining chunks.
                val response = runCatching {
                    api.resolveMediaBatch(
                        appKey = IptvCloudConfig.APP_KEY,
                        body = CloudMediaResolveBatchRequest(
                            items = requestItems,
                            fallbackType = "movie",
                            includeAi = false,
                            lookupTmdb = false,
                            limit = safeChunk
                        )
                    )
                }.getOrNull()

                if (response?.ok == true) {
                    // Results are keyed by localId, falling back to providerStreamId when localId
                    // is null or blank. If two results share a key, associateBy keeps the last
                    // one.
                    val byId = response.items.associateBy { it.localId?.ifBlank { null } ?: it.providerStreamId?.ifBlank { null } }

                    requestItems.forEach { req ->
                        val streamId = req.localId?.toLongOrNull() ?: req.providerStreamId?.toLongOrNull() ?: return@forEach
                        // When the response has no entry for an item, a result built from the
                        // request fields with false is passed instead, so the apply method still
                        // runs for every parsed request item.
                        val result = byId[req.localId] ?: byId[req.providerStreamId] ?: CloudMediaResolveBatchResult(req.localId, req.providerStreamId, req.providerTitle, false)
                        if (applyMovieResolvedMetadata(streamId, result)) {
                            enrichedCount += 1
                        }
                    }
                }
            }

            processedCount += chunk.size
            // This runs once per chunk even when the request failed or was not ok, so processed
            // can reach total while resolved stays low.
            onProgress?.invoke(processedCount, totalCount, enrichedCount)
        }
    } else {
        // The series branch mirrors the movie branch. It uses seriesId for both ids, "series" as
        // the item and fallback type, and applySeriesResolvedMetadata to store results.
        seriesItems.chunked(safeChunk).forEach { chunk ->
            val requestItems = chunk.mapNotNull { item ->
                val title = metadataLookupTitle(item.name)
                if (title.isBlank()) return@mapNotNull null
                CloudMediaResolveBatchItem(
                    localId = item.seriesId.toString(),
                    providerStreamId = item.seriesId.toString(),
                    providerTitle = title,
                    type = "series",
                    year = item.year,
                    tmdbId = item.tmdbId
                )
            }

            if (requestItems.isNotEmpty()) {
                val response = runCatching {
                    api.resolveMediaBatch(
                        appKey = IptvCloudConfig.APP_KEY,
                        body = CloudMediaResolveBatchRequest(
                            items = requestItems,
                            fallbackType = "series",
                            includeAi = false,
                            lookupTmdb = false,
                            limit = safeChunk
                        )
                    )
                }.getOrNull()

                if (response?.ok == true) {
                    val byId = response.items.associateBy { it.localId?.ifBlank { null } ?: it.providerStreamId?.ifBlank { null } }

                    requestItems.forEach { req ->
                        val seriesId = req.localId?.toLongOrNull() ?: req.providerStreamId?.toLongOrNull() ?: return@forEach
                        val result = byId[req.localId] ?: byId[req.providerStreamId] ?: CloudMediaResolveBatchResult(req.localId, req.providerStreamId, req.providerTitle, false)
                        if (applySeriesResolvedMetadata(seriesId, result)) {
                            enrichedCount += 1
                        }
                    }
                }
            }

            processedCount += chunk.size
            onProgress?.invoke(processedCount, totalCount, enrichedCount)
        }
    }

    return enrichedCount
}
