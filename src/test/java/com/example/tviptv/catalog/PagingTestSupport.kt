/*
 * Reads the first page a Flow<PagingData> produces by feeding it to an AsyncPagingDataDiffer, as
 * an adapter would. It waits for the first pages update, cancels collection, and returns the
 * loaded items from the differ's snapshot.
 */
package com.example.tviptv.catalog

import androidx.paging.AsyncPagingDataDiffer
import androidx.paging.PagingData
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListUpdateCallback
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout

/** The items of the first page a pager flow presents, read through the paging library's own differ. */
suspend fun <T : Any> Flow<PagingData<T>>.firstPage(): List<T> = coroutineScope {
    // Items compare by equality, and list updates are ignored. Both dispatchers are Default, so no
    // main looper is needed.
    val differ = AsyncPagingDataDiffer(
        object : DiffUtil.ItemCallback<T>() {
            override fun areItemsTheSame(oldItem: T, newItem: T) = oldItem == newItem
            override fun areContentsTheSame(oldItem: T, newItem: T) = oldItem == newItem
        },
        object : ListUpdateCallback {
            override fun onInserted(position: Int, count: Int) = Unit
            override fun onRemoved(position: Int, count: Int) = Unit
            override fun onMoved(fromPosition: Int, toPosition: Int) = Unit
            override fun onChanged(position: Int, count: Int, payload: Any?) = Unit
        },
        mainDispatcher = Dispatchers.Default,
        workerDispatcher = Dispatchers.Default
    )
    // The wait is started before any data is submitted, so the first update cannot be missed.
    val presented = async { differ.onPagesUpdatedFlow.first() }
    // submitData suspends for as long as that PagingData is current, so the collecting job has to
    // be cancelled explicitly below.
    val job = launch { collectLatest { differ.submitData(it) } }
    // Fails after 10 seconds instead of hanging the test when no page ever arrives.
    withTimeout(10_000) { presented.await() }
    job.cancel()
    // snapshot().items holds only the loaded items and leaves out placeholders.
    differ.snapshot().items
}
