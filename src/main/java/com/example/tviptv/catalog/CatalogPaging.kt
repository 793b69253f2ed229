/*
 * Builds the catalog paging setup: pages of 60 items, the next page fetched 30 items before the
 * end, 120 items on the first load, and no placeholders.
 */
package com.example.tviptv.catalog

import androidx.paging.PagingConfig

/** The one paging setup every catalog grid uses. */
object CatalogPaging {
    private const val PAGE_SIZE = 60

    fun standard(): PagingConfig = PagingConfig(
        pageSize = PAGE_SIZE,
        prefetchDistance = PAGE_SIZE / 2,
        initialLoadSize = PAGE_SIZE * 2,
        enablePlaceholders = false
    )
}
