/*
 * Builds a six-entry action dialog for a provider title and maps each chosen index to a callback
 * or a store toggle. The watched and locked labels reflect the state at the moment the dialog
 * opens.
 */
package com.example.tviptv.ui.screens

import android.content.Context
import androidx.appcompat.app.AlertDialog
import com.example.tviptv.R
import com.example.tviptv.cloud.CloudRailRepository
import com.example.tviptv.library.LibraryItem
import com.example.tviptv.library.LibraryStore
import com.example.tviptv.localization.uiText
import com.example.tviptv.profiles.ContentLockStore
import com.example.tviptv.ui.util.DeltaToast
import com.example.tviptv.ui.util.RenameDialog
import com.example.tviptv.util.RenameStore
import com.example.tviptv.util.WatchStateStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The long-press actions of a provider poster (movie grid and hubs): open, info, rename, favourite,
 * watched, lock. A cloud title opens its info instead. [changed] redraws the posters after a rename,
 * a watched toggle or a lock toggle.
 */
internal fun showPosterActions(
    context: Context,
    scope: CoroutineScope,
    item: LibraryItem,
    open: () -> Unit,
    info: () -> Unit,
    changed: () -> Unit,
) {
    // Cloud titles get no menu at all; the call goes straight to info.
    if (CloudRailRepository.isCloudItem(item)) {
        info()
        return
    }
    // The order of this array is the order of the indices in the when below, so both must change
    // together.
    val actions = arrayOf(
        uiText(context, R.string.runtime_open),
        uiText(context, R.string.runtime_info_4b631f69),
        uiText(context, R.string.runtime_rename_d3f4cb89),
        uiText(context, R.string.runtime_add_remove_favorite),
        uiText(context, if (WatchStateStore.isWatched(context, item)) R.string.runtime_mark_unwatched else R.string.runtime_mark_watched),
        uiText(context, if (ContentLockStore.isLocked(context, item)) R.string.runtime_unlock_content else R.string.runtime_lock_content),
    )
    AlertDialog.Builder(context)
        .setTitle(RenameStore.displayTitle(context, item))
        .setItems(actions) { _, which ->
            when (which) {
                0 -> open()
                1 -> info()
                2 -> RenameDialog.show(context, item, changed)
                // Runs in the caller's scope and does not call changed, so the posters are not
                // redrawn.
                3 -> scope.launch { LibraryStore.toggleFavorite(context, item) }
                4 -> {
                    // toggle returns the new state, which picks the toast text.
                    val nowWatched = WatchStateStore.toggle(context, item)
                    changed()
                    DeltaToast.show(context, uiText(context, if (nowWatched) R.string.runtime_marked_watched_9cbb86b8 else R.string.runtime_marked_unwatched_7ebde95d), false)
                }
                // changed runs only after the lock toggle has finished inside the coroutine.
                5 -> scope.launch {
                    ContentLockStore.toggle(context, item)
                    changed()
                }
            }
        }
        .show()
}
