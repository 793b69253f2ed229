/*
 * Writes a movie category's entities to the store in batches of at most 600, optionally calling
 * clearCategory first; 1,300 entities make three batches.
 */
package com.example.tviptv.catalog

import com.example.tviptv.db.CategoryEntity
import com.example.tviptv.db.MovieEntity

internal suspend fun CatalogRepository.importMovieCategoryLocalBody(replaceExisting: Boolean, cat: CategoryEntity, entities: List<MovieEntity>) {
    if (replaceExisting) {
        movies.clearCategory(cat.categoryId)
    }

    entities.chunked(600).forEach { batch ->
        movies.upsertAll(batch)
    }
}
