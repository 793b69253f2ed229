/*
 * Shows one of three fixed lists as a poster grid and rebuilds it whenever the list changes or the
 * screen resumes. select stores the key and calls load. load reads the library and catalog stores
 * once, filters the titles, removes duplicates, sorts them by type and hands the result to the
 * paging adapter. The shown list is also kept in items, because a poster click needs its
 * neighbours. Nothing observes the stores, so changes made elsewhere appear only on the next load.
 */
package com.example.tviptv.ui.screens

import android.content.Context
import android.os.Bundle
import android.view.View
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.paging.PagingData
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import com.example.tviptv.AppPrefs
import com.example.tviptv.R
import com.example.tviptv.ServiceLocator
import com.example.tviptv.databinding.FragmentTwoPaneBinding
import com.example.tviptv.library.ContentType
import com.example.tviptv.library.LibraryItem
import com.example.tviptv.library.LibraryStore
import com.example.tviptv.localization.uiText
import com.example.tviptv.util.WatchStateStore
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * Home's Favorites section: the left pane picks the favourite, recent or watched list, the right
 * pane shows its posters by type (TV, movies, series). A poster opens by its type, a long press
 * opens its info page. Favourites are the library's and the catalog's.
 */
class FavoritesFragment : Fragment(R.layout.fragment_two_pane) {
    private var _b: FragmentTwoPaneBinding? = null
    /**
     * Throws outside the view's lifetime; code that can run after onDestroyView reads _b instead.
     */
    private val b get() = _b!!

    /**
     * Kept on the fragment, not the view, so a rebuilt view reopens the same list.
     */
    private var listKey = LIST_FAVORITES
    private val lists = CategoryAdapter(onClick = { select(it.id) })
    /**
     * The list last submitted to the grid; a click passes it on, so a live channel plays with the
     * other shown channels as its channel list.
     */
    private var items = emptyList<LibraryItem>()
    private val posters = PosterAdapter(
        onClick = { openLibraryItem(it, items) },
        onLongClick = { openLibraryItemInfo(it) },
        edgeLeftSpanCount = SPAN,
        onEdgeLeft = { lists.requestFocusAt(b.rvLeft, LISTS.indexOfFirst { it.first == listKey }) },
    )

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        _b = FragmentTwoPaneBinding.bind(view)
        val ctx = requireContext()
        b.heroContainer.isVisible = false
        b.etSearch.isVisible = false
        b.tvChannelListHeader.isVisible = false
        b.contentStateProgress.isVisible = false
        b.btnContentRetry.isVisible = false
        b.contentStateTitle.text = uiText(ctx, R.string.runtime_nothing_here_yet)
        b.contentStateMessage.text = uiText(ctx, R.string.runtime_no_titles_in_this_section_yet)
        b.rvLeft.layoutManager = LinearLayoutManager(ctx)
        b.rvLeft.adapter = lists
        b.rvRight.layoutManager = GridLayoutManager(ctx, SPAN)
        b.rvRight.adapter = posters
        // Left rows keep the order of LISTS, which onEdgeLeft also uses to find the active row's
        // position.
        lists.submit(LISTS.map { (id, title) -> LeftPaneItem(id, uiText(ctx, title), LeftPaneItem.Kind.BUILTIN) })
        lists.setActive(listKey)
    }

    /** Reloads on every return, since the player and the episodes screen change the lists. */
    override fun onResume() {
        super.onResume()
        load()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _b = null
    }

    private fun select(id: String) {
        listKey = id
        lists.setActive(id)
        load()
    }

    private fun load() {
        val ctx = context ?: return
        // Captured so that the heading and the shown list both match the key that started this
        // load.
        val key = listKey
        viewLifecycleOwner.lifecycleScope.launch {
            // first() reads one snapshot of each store, so later store changes do not reach this
            // list.
            val favorites = LibraryStore.favoritesFlow(ctx).first() + catalogFavorites(ctx)
            val recent = LibraryStore.recentFlow(ctx).first()
            val shown = when (key) {
                LIST_RECENT -> recent
                // Watched titles come only from recent and favourites; a watched title in neither
                // is not listed.
                LIST_WATCHED -> (recent + favorites).filter { WatchStateStore.isWatched(ctx, it) }
                else -> favorites
            }.distinctBy { it.key }.sortedBy { TYPE_ORDER.indexOf(it.type) }
            // The view may have been destroyed while the stores were read.
            val b = _b ?: return@launch
            b.tvSectionHeading.text = uiText(ctx, LISTS.first { it.first == key }.second)
            items = shown
            posters.submitData(viewLifecycleOwner.lifecycle, PagingData.from(shown))
            b.contentStatePanel.isVisible = shown.isEmpty()
        }
    }

    private suspend fun catalogFavorites(ctx: Context): List<LibraryItem> {
        // Without credentials, only the library's favourites are shown.
        val creds = AppPrefs.credsFlow(ctx).first() ?: return emptyList()
        return with(ServiceLocator.getCatalogRepository(ctx, creds)) {
            observeLiveFavorites().first().map { LibraryItem("LIVE:${it.streamId}", ContentType.LIVE, it.streamId, it.name, it.logoUrl) } +
                observeMovieFavorites().first().map { it.toMovieLibraryItem() } +
                observeSeriesFavorites().first().map { it.toSeriesLibraryItem() }
        }
    }

    companion object {
        private const val SPAN = 4
        private const val LIST_FAVORITES = "favorites"
        private const val LIST_RECENT = "recent"
        private const val LIST_WATCHED = "watched"
        private val LISTS = listOf(
            LIST_FAVORITES to R.string.nav_favorites,
            LIST_RECENT to R.string.favorites_recent,
            LIST_WATCHED to R.string.favorites_watched,
        )
        private val TYPE_ORDER = listOf(ContentType.LIVE, ContentType.MOVIE, ContentType.SERIES)
    }
}
