package com.example.tviptv.ui

import androidx.paging.PagingData
import com.example.tviptv.library.LibraryItem
import com.example.tviptv.ui.screens.PosterAdapter
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.collectLatest

internal suspend fun collectPagingData(
    flow: Flow<PagingData<LibraryItem>>,
    adapter: PosterAdapter,
    activity: MoviesSectionActivity,
) {
    // Newer PagingData cancels the previous submission. This suspends until the flow ends or is
    // cancelled.
    flow.collectLatest { data -> submitPagingData(data, adapter, activity) }
}
