/*
 * Serves one movie rail as a single page. The first load (key null or 1) asks the catalog for a
 * preview and returns it with no previous or next key, so paging stops there. Any later key gets
 * an empty page, and any thrown exception becomes LoadResult.Error.
 */
package com.example.tviptv.ui.screens

import android.content.Context
import androidx.paging.PagingSource
import androidx.paging.PagingState
import com.example.tviptv.catalog.CatalogRepository
import com.example.tviptv.library.LibraryItem

class CloudMovieRailPagingSource(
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
            // Keeps the request between 12 and 120 rows: 5 becomes 12, 200 becomes 120.
            val loadSize = params.loadSize.coerceIn(12, 120)
            val rows = catalog.moviesFastRailPreview(
                railKey,
                loadSize
            )
            LoadResult.Page(rows, null, null)
        }.getOrElse { LoadResult.Error(it) }
    }

    /**
     * A refresh always starts again from key 1.
     */
    override fun getRefreshKey(state: PagingState<Int, LibraryItem>): Int? = null
}
