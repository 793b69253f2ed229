/*
 * Stores a rail's cloud titles in 500-row batches, first clearing that mediaType and railKey rail
 * when replaceExisting is set.
 */
package com.example.tviptv.catalog

import com.example.tviptv.db.CloudCatalogTitleEntity

internal suspend fun CatalogRepository.saveBootstrapRails(
    replaceExisting: Boolean,
    mediaType: String,
    railKey: String,
    rows: List<CloudCatalogTitleEntity>
) {
    if (replaceExisting) cloudTitles.clearRail(mediaType, railKey)
    rows.chunked(500).forEach { cloudTitles.upsertAll(it) }
}
