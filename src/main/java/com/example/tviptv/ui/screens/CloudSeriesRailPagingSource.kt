/*
 * Same single-page scheme as the movie rail, but it reads series. Only the first key fetches a
 * preview from the catalog, limited to 12 to 120 rows, and nothing is paged after it. Later keys
 * return an empty page, and failures come back as LoadResult.Error.
 */
package com.example.tviptv.ui.screens

import android.content.Context
import androidx.paging.PagingSource
import androidx.paging.PagingState
import com.example.tviptv.catalog.CatalogRepository
import com.example.tviptv.library.LibraryItem

class CloudSeriesRailPagingSource(
    private val context: Context,
    private val catalog: CatalogRepository,
    private val railKey: String
) : PagingSource<Int, LibraryItem>() {

    override suspend fun load(params: LoadParams<Int>): LoadResult<Int, LibraryItem> {
        return runCatching<LoadResult<Int, LibraryItem>> {
            val key = params.key ?: 1
            if (key > 1) {
                return@runCatching LoadResult.Page(
                    data = emptyList(),
                    prevKey = 1,
                    nextKey = null
                )
            }
            val loadSize = params.loadSize.coerceIn(12, 120)
            val rows = catalog.seriesFastRailPreview(
                railKey,
                loadSize
            )
            LoadResult.Page(rows, null, null)
        }.getOrElse { LoadResult.Error(it) }
    }

    /**
     * With no refresh key, a refresh always starts from key 1.
     */
    override fun getRefreshKey(state: PagingState<Int, LibraryItem>): Int? = null
}
