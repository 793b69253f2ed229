package com.example.tviptv.ui

import com.example.tviptv.library.LibraryItem

internal suspend fun SeriesSectionActivity.startSnapshot(items: List<LibraryItem>) {
    // Wraps a fixed list as static paging data; nothing further loads.
    posterAdapter.submitData(lifecycle, androidx.paging.PagingData.from(items))
    focusFirstPosterSoon(this@startSnapshot)
}
