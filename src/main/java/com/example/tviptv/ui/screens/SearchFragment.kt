/*
 * Searches the active provider's catalog in one of three modes and fills a single list with either
 * the matching titles or the recent queries. Every load goes through launchWithCatalog, which
 * cancels the previous job, reads the stored credentials and hands the catalog repository to a
 * block, so only the latest search or recent-list load can finish. Rows carry either a String
 * query or a LibraryItem as payload, and onRow acts on that type. The binding exists only between
 * onViewCreated and onDestroyView, so code that resumes after suspending reads _b again.
 */
package com.example.tviptv.ui.screens

import android.os.Bundle
import android.view.View
import android.view.inputmethod.EditorInfo
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import com.example.tviptv.AppPrefs
import com.example.tviptv.R
import com.example.tviptv.ServiceLocator
import com.example.tviptv.catalog.CatalogRepository
import com.example.tviptv.databinding.FragmentSearchBinding
import com.example.tviptv.db.CatalogType
import com.example.tviptv.library.LibraryItem
import com.example.tviptv.localization.uiText
import com.example.tviptv.util.RenameStore
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * Home's Search section: a TV, Movies or Series mode and a query searched in the provider's
 * catalog, whose search index is made ready first (with its progress). Before a search, and for a
 * blank query, the list shows the recent queries; a chosen query is searched again, a chosen
 * title opens by its type (a long press opens its info page).
 */
class SearchFragment : Fragment(R.layout.fragment_search) {
    /**
     * Set in onViewCreated and cleared in onDestroyView so the fragment does not hold on to the
     * destroyed layout.
     */
    private var _b: FragmentSearchBinding? = null
    /**
     * Throws outside the view's lifetime; code that runs after a suspension checks _b instead.
     */
    private val b get() = _b!!

    /**
     * Starts as LIVE; setMode in onViewCreated applies it to the buttons on first show.
     */
    private var mode = CatalogType.LIVE
    /**
     * The one running load; launchWithCatalog cancels it before starting the next.
     */
    private var searchJob: Job? = null
    /**
     * Presses arrive as positions, which onRow and onRowLongPress turn back into payloads.
     */
    private val rows = SimpleRowAdapter(onClick = ::onRow, onLongClick = ::onRowLongPress)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        _b = FragmentSearchBinding.bind(view)
        b.rvSearchResults.layoutManager = LinearLayoutManager(requireContext())
        b.rvSearchResults.adapter = rows
        b.btnSearchTv.setOnClickListener { setMode(CatalogType.LIVE) }
        b.btnSearchMovies.setOnClickListener { setMode(CatalogType.MOVIE) }
        b.btnSearchSeries.setOnClickListener { setMode(CatalogType.SERIES) }
        b.btnExecuteSearch.setOnClickListener { search() }
        // Returning true only for the search action consumes it; other keyboard actions keep their
        // default handling.
        b.etProviderSearch.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) search()
            actionId == EditorInfo.IME_ACTION_SEARCH
        }
        // Marks the initial mode's button and fills the list, with recent queries when the field
        // is empty.
        setMode(mode)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _b = null
    }

    /** A new mode searches the current query again; with no query it shows the recent ones. */
    private fun setMode(type: CatalogType) {
        mode = type
        b.btnSearchTv.isSelected = type == CatalogType.LIVE
        b.btnSearchMovies.isSelected = type == CatalogType.MOVIE
        b.btnSearchSeries.isSelected = type == CatalogType.SERIES
        // isNotBlank, so a field of only spaces counts as empty and shows the recent queries.
        if (b.etProviderSearch.text.isNotBlank()) {
            search()
        } else {
            b.tvSearchEmpty.isVisible = false
            launchWithCatalog { showRecent(it) }
        }
    }

    private fun search() {
        val ctx = requireContext()
        // Trimmed, so "  news " is searched and stored as "news".
        val query = b.etProviderSearch.text.toString().trim()
        b.tvSearchEmpty.isVisible = query.isEmpty()
        if (query.isEmpty()) {
            b.tvSearchEmpty.text = uiText(ctx, R.string.runtime_empty_query_bbc600af)
            launchWithCatalog { showRecent(it) }
            return
        }
        // Captured before launching, so this run keeps its mode; a later mode change starts its
        // own search.
        val type = mode
        launchWithCatalog { catalog ->
            b.searchProgress.isVisible = true
            b.tvSearchStatus.text = uiText(ctx, R.string.runtime_searching_the_provider_b4472f10)
            // The index is made ready from the provider first; without the provider the titles
            // stored so far are searched.
            runCatching {
                // Any failure in preparing the index is absorbed by runCatching, and the search
                // below still runs.
                if (type == CatalogType.LIVE) {
                    catalog.ensureLiveProviderSearchIndex()
                } else {
                    // Progress arrives as done and total counts, for example 40 of 200, and is
                    // posted through the view; _b is read again because the view may be gone by
                    // then.
                    catalog.ensureGlobalSearchReady(type) { done, total ->
                        view?.post { _b?.tvSearchStatus?.text = uiText(ctx, R.string.search_preparing, done, total) }
                    }
                }
            }
            // Stored before searching, so a query with no results is still remembered.
            catalog.addRecentSearch(query)
            val items = catalog.searchProviderCatalog(type, query)
            // After the suspending calls the view may be destroyed; the results are then dropped.
            val b = _b ?: return@launchWithCatalog
            b.searchProgress.isVisible = false
            b.tvSearchStatus.text = ""
            // The text is set every time but shown only when there are no results.
            b.tvSearchEmpty.text = uiText(ctx, R.string.search_no_results, query)
            b.tvSearchEmpty.isVisible = items.isEmpty()
            // Each row shows the RenameStore display title and keeps the item as payload for
            // onRow.
            rows.submit(items.map { RowItem(RenameStore.displayTitle(ctx, it), payload = it) })
        }
    }

    /**
     * Recent queries become String payloads, so choosing one runs it as a search.
     */
    private suspend fun showRecent(catalog: CatalogRepository) {
        val recent = catalog.recentQueries()
        val b = _b ?: return
        b.searchProgress.isVisible = false
        // The heading appears only when there is at least one recent query.
        b.tvSearchStatus.text = if (recent.isEmpty()) "" else uiText(requireContext(), R.string.search_recent)
        rows.submit(recent.map { RowItem(it, payload = it) })
    }

    /** Runs [block] with the active provider's catalog, cancelling the search before it. */
    private fun launchWithCatalog(block: suspend (CatalogRepository) -> Unit) {
        val ctx = requireContext()
        // Cancelling first keeps a slow index build or search from an earlier query or mode from
        // overwriting newer results.
        searchJob?.cancel()
        searchJob = viewLifecycleOwner.lifecycleScope.launch {
            // With no stored credentials the block never runs and the list stays as it was.
            val creds = AppPrefs.credsFlow(ctx).first() ?: return@launch
            block(ServiceLocator.getCatalogRepository(ctx, creds))
        }
    }

    private fun onRow(position: Int) {
        // A position with no row gives a null payload and does nothing.
        when (val payload = rows.getOrNull(position)?.payload) {
            is String -> {
                b.etProviderSearch.setText(payload)
                search()
            }
            is LibraryItem -> openLibraryItem(payload, rows.currentList.mapNotNull { it.payload as? LibraryItem })
        }
    }

    /**
     * Only titles have an info page; a long press on a recent query is ignored.
     */
    private fun onRowLongPress(position: Int) {
        (rows.getOrNull(position)?.payload as? LibraryItem)?.let { openLibraryItemInfo(it) }
    }
}
