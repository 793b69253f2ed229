package com.example.tviptv.ui

import androidx.paging.PagingData

import com.example.tviptv.library.LibraryItem
import com.example.tviptv.ui.screens.PosterAdapter

/**
 * Loads a fixed list as one static page, then focuses the first poster.
 */
internal suspend fun MoviesSectionActivity.startSnapshot(
    adapter: PosterAdapter,
    items: List<LibraryItem>
) {
    adapter.submitData(PagingData.from(items))
    focusFirstPosterSoon(this, adapter)
}
