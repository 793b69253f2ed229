/*
 * Stores one cloud rail's rows, calling clearRail for that media type and rail key first when
 * replacing, then upserting in batches of at most 500.
 */
package com.example.tviptv.catalog

import com.example.tviptv.db.CloudCatalogTitleEntity

internal suspend fun CatalogRepository.preloadOneCloudRailBody(replaceExisting: Boolean, mediaType: String, railKey: String, rows: List<CloudCatalogTitleEntity>) {
    if (replaceExisting) {
        cloudTitles.clearRail(mediaType = mediaType, railKey = railKey)
    }
    rows.chunked(500).forEach { batch -> cloudTitles.upsertAll(batch) }
}
