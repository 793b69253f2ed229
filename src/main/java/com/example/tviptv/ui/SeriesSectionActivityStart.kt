package com.example.tviptv.ui

import com.example.tviptv.library.LibraryItem
import kotlinx.coroutines.flow.collectLatest

/**
 * Suspends until the flow completes or the calling coroutine is cancelled.
 */
internal suspend fun SeriesSectionActivity.startCollecting(flow: kotlinx.coroutines.flow.Flow<androidx.paging.PagingData<LibraryItem>>) {
    // Only the most recent page data is submitted; a newer emission cancels the previous one.
    flow.collectLatest { data: androidx.paging.PagingData<LibraryItem> ->
        submitPagingData(data)
    }
}
