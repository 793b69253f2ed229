package com.example.tviptv.ui

import com.example.tviptv.library.LibraryItem

/**
 * The lifecycle overload returns at once; it does not wait for loading.
 */
internal suspend fun SeriesSectionActivity.submitPagingData(data: androidx.paging.PagingData<LibraryItem>) {
    posterAdapter.submitData(lifecycle, data)
    focusFirstPosterSoon(this@submitPagingData)
}
