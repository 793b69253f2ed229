/*
 * Same flow for series: clearCategory on the category when replacing, then upsertAll in batches of
 * at most 600, so an empty list writes nothing.
 */
package com.example.tviptv.catalog

import com.example.tviptv.db.CategoryEntity
import com.example.tviptv.db.SeriesEntity

internal suspend fun CatalogRepository.importSeriesCategoryLocalBody(replaceExisting: Boolean, cat: CategoryEntity, entities: List<SeriesEntity>) {
    if (replaceExisting) {
        series.clearCategory(cat.categoryId)
    }

    entities.chunked(600).forEach { batch ->
        series.upsertAll(batch)
    }
}
