package com.example.tviptv.catalog

import com.example.tviptv.db.CatalogType
import com.example.tviptv.db.CategoryEntity
import com.example.tviptv.db.MovieEntity
import com.example.tviptv.db.SeriesEntity

internal suspend fun CatalogRepository.refreshCloudCatalogIndex(
    type: CatalogType,
    categories: List<CategoryEntity>,
    movieRows: List<MovieEntity>,
    seriesRows: List<SeriesEntity>
) {
    // This is a full replacement, not a merge with local data: existing rows are cleared
    // even when the new category or title lists are empty.
    cats.clear(type)
    cats.upsertAll(categories)
    // Every type other than MOVIE, LIVE included, clears and refills the series table.
    if (type == CatalogType.MOVIE) {
        movies.clearAll()
        // Rows go 800 per upsert call; 2,000 rows make three calls (800, 800, 400).
        movieRows.chunked(800).forEach { movies.upsertAll(it) }
    } else {
        series.clearAll()
        seriesRows.chunked(800).forEach { series.upsertAll(it) }
    }
}
