/*
 * Turns a LibraryItem into the screen for its type. openLibraryItem works inside the view's
 * coroutine scope in a fixed order: lock check, then the type's screen, then the recent list.
 * openLibraryItemInfo builds the details intent directly, and only for movies and series.
 */
package com.example.tviptv.ui.screens

import android.content.Intent
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.example.tviptv.AppPrefs
import com.example.tviptv.ServiceLocator
import com.example.tviptv.library.ContentType
import com.example.tviptv.library.LibraryItem
import com.example.tviptv.library.LibraryStore
import com.example.tviptv.profiles.ContentLockStore
import com.example.tviptv.ui.DetailsActivity
import com.example.tviptv.ui.EpisodesActivity
import com.example.tviptv.ui.PlayerActivity
import com.example.tviptv.util.RenameStore
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * Opens a title by its type: a movie plays, a series opens its episodes, a live channel plays with
 * the live entries of [list] as the player's channel list. A locked title opens only after
 * ensureAccess; the opened title moves to the front of the recent list.
 */
internal fun Fragment.openLibraryItem(item: LibraryItem, list: List<LibraryItem>) {
    // Read once before the coroutine starts and used throughout it.
    val ctx = requireContext()
    viewLifecycleOwner.lifecycleScope.launch {
        // A denied check returns before anything opens, so the title is not added to recent
        // either.
        if (!ContentLockStore.ensureAccess(ctx, item)) return@launch
        val title = RenameStore.displayTitle(ctx, item)
        when (item.type) {
            ContentType.MOVIE -> {
                DetailsActivity.playMovie(ctx, item)
                // Returns here, so the addRecent call at the end is not reached for movies.
                return@launch
            }
            ContentType.SERIES -> startActivity(
                Intent(ctx, EpisodesActivity::class.java)
                    .putExtra("extra_series_id", item.id)
                    .putExtra("extra_series_title", title)
                    .putExtra("extra_poster_url", item.posterUrl),
            )
            else -> {
                // Without credentials no live URL can be built; nothing opens and recent is
                // unchanged.
                val creds = AppPrefs.credsFlow(ctx).first() ?: return@launch
                // The IDs, titles and index below all refer to this filtered list. For [LIVE a,
                // MOVIE m, LIVE b], opening b sends IDs [a, b] and index 1; an item absent from
                // the list sends -1.
                val live = list.filter { it.type == ContentType.LIVE }
                startActivity(
                    Intent(ctx, PlayerActivity::class.java)
                        .putExtra(PlayerActivity.EXTRA_URL, ServiceLocator.getXtreamRepository(ctx, creds).liveUrl(item.id))
                        .putExtra(PlayerActivity.EXTRA_TITLE, title)
                        .putExtra(PlayerActivity.EXTRA_CONTENT_TYPE, item.type.name)
                        .putExtra(PlayerActivity.EXTRA_CONTENT_ID, item.id)
                        .putExtra(PlayerActivity.EXTRA_CONTENT_KEY, item.key)
                        .putExtra(PlayerActivity.EXTRA_LIVE_IDS, live.map { it.id }.toLongArray())
                        .putExtra(PlayerActivity.EXTRA_LIVE_TITLES, live.map { RenameStore.displayTitle(ctx, it) }.toTypedArray())
                        .putExtra(PlayerActivity.EXTRA_LIVE_INDEX, live.indexOfFirst { it.key == item.key }),
                )
            }
        }
        // Reached for series and live channels after their activity has been started.
        LibraryStore.addRecent(ctx, item)
    }
}

/** The info page of a movie or series (DetailsActivity); a live channel has none. */
internal fun Fragment.openLibraryItemInfo(item: LibraryItem) {
    if (item.type == ContentType.LIVE) return
    val intent = Intent(requireContext(), DetailsActivity::class.java)
        .putExtra("extra_type", item.type.name)
        .putExtra("extra_id", item.id)
        .putExtra("extra_key", item.key)
        .putExtra("extra_title", RenameStore.displayTitle(requireContext(), item))
        .putExtra("extra_poster", item.posterUrl)
        .putExtra("extra_overview", item.overview)
    // Optional extras are put only when present, so the receiver finds them missing rather than
    // null.
    item.year?.let { intent.putExtra("extra_year", it) }
    item.rating?.let { intent.putExtra("extra_rating", it) }
    item.tmdbId?.let { intent.putExtra("extra_tmdb_id", it) }
    startActivity(intent)
}
