package com.example.tviptv.ui

import androidx.paging.PagingData
import com.example.tviptv.library.LibraryItem
import com.example.tviptv.ui.screens.PosterAdapter

internal suspend fun submitPagingData(data: PagingData<LibraryItem>, adapter: PosterAdapter, activity: MoviesSectionActivity) {
    // Inside collectLatest, a newer emission cancels this call while it is suspended.
    adapter.submitData(data)
    activity.focusFirstPosterSoon(adapter)
}
