/*
 * Shows a horizontal rail of poster tiles for library items, loading each poster with Coil and
 * choosing a fallback icon from the key prefix or content type. It also badges locked or watched
 * titles and passes clicks, long presses and D-pad keys to callbacks supplied by the caller.
 * submitList replaces the whole list and rebinds every tile, and requestFocus scrolls to a tile by
 * key and retries focusing while the holder may still be unattached. Each VH owns a
 * TvLongPressController, which the select-key handler starts and releases and the click listener
 * checks, and onViewRecycled resets it.
 */
package com.example.tviptv.ui.screens

import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import coil.Coil
import coil.request.ImageRequest

import com.example.tviptv.R
import com.example.tviptv.databinding.ItemPosterBinding
import com.example.tviptv.library.ContentType
import com.example.tviptv.library.LibraryItem
import com.example.tviptv.localization.uiText
import com.example.tviptv.profiles.ContentLockStore
import com.example.tviptv.ui.navigation.RemoteKey
import com.example.tviptv.ui.util.TvLongPressController
import com.example.tviptv.util.DisplayTextUtil
import com.example.tviptv.util.RenameStore
import com.example.tviptv.util.WatchStateStore

/**
 * onEdgeLeft and onVerticalMove return whether they handled the key, and that result decides
 * whether the key event is consumed; onVerticalMove receives the adapter position and a direction
 * of -1 for up or 1 for down.
 */
class RailPosterAdapter(
    private val onClick: (LibraryItem) -> Unit,
    private val onLongClick: (LibraryItem) -> Unit,
    private val onInfo: ((LibraryItem) -> Unit)? = null,
    private val onFocus: ((LibraryItem) -> Unit)? = null,
    private val onFocusView: ((View, LibraryItem) -> Unit)? = null,
    private val onEdgeLeft: (() -> Boolean)? = null,
    private val onVerticalMove: ((Int, Int) -> Boolean)? = null,
) : RecyclerView.Adapter<RailPosterAdapter.VH>() {
    init {
        // RecyclerView keeps pending saved scroll state until the adapter has items, so a restored
        // rail position survives a list that arrives later.
        stateRestorationPolicy = RecyclerView.Adapter.StateRestorationPolicy.PREVENT_WHEN_EMPTY
    }

    /**
     * Returns the backing list itself, so later submitList calls are visible through a reference
     * taken earlier.
     */
    val currentList: List<LibraryItem>
        get() = items

    private val items = mutableListOf<LibraryItem>()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val inflater = LayoutInflater.from(parent.context)
        val binding = ItemPosterBinding.inflate(inflater, parent, false)
        return VH(binding)
    }

    /**
     * Gives -1 when no item has the key; with duplicate keys the first match wins.
     */
    fun positionOfKey(key: String): Int = currentList.indexOfFirst { it.key == key }

    /**
     * Every call clears and refills the list and rebinds all tiles; commitCallback runs
     * synchronously right after the notify, before RecyclerView has laid out the new views.
     */
    fun submitList(list: List<LibraryItem>, commitCallback: (() -> Unit)? = null) {
        items.clear()
        items.addAll(list)
        notifyDataSetChanged()
        commitCallback?.invoke()
    }

    override fun getItemCount(): Int = items.size

    private fun getItem(position: Int): LibraryItem = items[position]

    fun requestFocus(
        recyclerView: RecyclerView,
        itemKey: String,
        fallbackPosition: Int = 0,
    ): Boolean {
        if (currentList.isEmpty()) return false
        // An unknown key falls back to fallbackPosition; for example, a missing key with fallback
        // 5 on a three-item list is clamped to 2 on the next line.
        val targetPosition = positionOfKey(itemKey)
            .takeIf { it >= 0 }
            ?: fallbackPosition
        val safePosition = targetPosition.coerceIn(0, currentList.lastIndex)
        recyclerView.stopScroll()
        (recyclerView.layoutManager as? LinearLayoutManager)?.scrollToPositionWithOffset(safePosition, 0)
            ?: recyclerView.scrollToPosition(safePosition)
        // If the holder is already attached, focus happens at once; otherwise focus is retried
        // after the next frame, then at 80 ms and at 180 ms, because the scroll may not have
        // produced the view yet.
        if (focusAttached(recyclerView, safePosition)) return true
        recyclerView.post { focusAttached(recyclerView, safePosition) }
        recyclerView.postDelayed({ focusAttached(recyclerView, safePosition) }, 80)
        recyclerView.postDelayed({ focusAttached(recyclerView, safePosition) }, 180)
        // Returns true once retries are scheduled, even if none of them later manages to focus.
        return true
    }

    /**
     * False when the position has no laid-out holder or the view refuses focus.
     */
    private fun focusAttached(recyclerView: RecyclerView, position: Int): Boolean =
        recyclerView.findViewHolderForAdapterPosition(position)
            ?.itemView
            ?.requestFocus() == true

    override fun onBindViewHolder(holder: VH, position: Int) {
        val item = getItem(position)
        val context = holder.itemView.context

        val displayTitle = RenameStore.displayTitle(context, item)
        val titleText = DisplayTextUtil.titleWithYear(displayTitle, item.year)
        holder.title.text = titleText
        // The title is never shown on the tile; titleText is still used for the accessibility
        // description below.
        holder.title.visibility = View.GONE
        val isNavigation = item.key.startsWith("SHOW_ALL:") ||
            item.key.startsWith("RAIL_PAGE_NEXT:") ||
            item.key.startsWith("RAIL_PAGE_PREVIOUS:")
        val isCategory = item.key.startsWith("CATEGORY_")
        holder.itemView.contentDescription = when {
            // Paging tiles get a fixed spoken label instead of their title.
            item.key.startsWith("RAIL_PAGE_NEXT:") -> uiText(context, R.string.runtime_next_20_titles)
            item.key.startsWith("RAIL_PAGE_PREVIOUS:") -> uiText(context, R.string.runtime_previous_20_titles)
            isCategory -> uiText(context, R.string.runtime_value_category, titleText)
            else -> titleText
        }
        holder.meta.visibility = View.GONE
        holder.rating.visibility = View.GONE
        holder.overview.visibility = View.GONE
        // Navigation and category tiles skip the lock and watch lookups, so they never show a
        // badge.
        val isLocked = !isNavigation && !isCategory && ContentLockStore.isLocked(context, item)
        val isWatched = !isNavigation && !isCategory && WatchStateStore.isWatched(context, item)
        holder.watched.visibility = if (isLocked || isWatched) View.VISIBLE else View.GONE
        // A single badge serves both states, and the locked text wins when an item is both locked
        // and watched.
        holder.watched.text = uiText(
            context,
            if (isLocked) R.string.runtime_locked_upper else R.string.runtime_watched_upper,
        )

        // Navigation tiles use the show-all icon, category keys pick their own icon, and other
        // items go by content type; the icon is both the placeholder and the error image.
        val fallbackIcon = if (item.key.startsWith("SHOW_ALL:") ||
            item.key.startsWith("RAIL_PAGE_NEXT:") ||
            item.key.startsWith("RAIL_PAGE_PREVIOUS:")
        ) {
            R.drawable.ic_show_all
        } else {
            when {
                item.key.startsWith("CATEGORY_SERIES:") -> R.drawable.ic_series
                item.key.startsWith("CATEGORY_MOVIE:") -> R.drawable.ic_movies
                item.type == ContentType.SERIES -> R.drawable.ic_series
                else -> R.drawable.ic_movies
            }
        }
        val imageLoader = Coil.imageLoader(holder.poster.context)
        val request = ImageRequest.Builder(holder.poster.context)
            .data(item.posterUrl)
            .target(holder.poster)
            .crossfade(false)
            .placeholder(fallbackIcon)
            .error(fallbackIcon)
            .build()
        imageLoader.enqueue(request)

        // A click that ends a long press is swallowed so onClick does not also fire.
        holder.itemView.setOnClickListener {
            if (!holder.longPress.consumeClick()) {
                onClick(item)
            }
        }
        holder.itemView.setOnLongClickListener {
            holder.longPress.triggerNow { onLongClick(item) }
        }

        // TV focus behaviour
        holder.itemView.setOnFocusChangeListener { view, hasFocus ->
            if (hasFocus) {
                onFocus?.invoke(item)
                onFocusView?.invoke(view, item)
            }
        }

        // D-pad hints: Right from last item is consumed; Left from first item -> onEdgeLeft; Up/Down -> onVerticalMove
        holder.itemView.setOnKeyListener { view, keyCode, event ->
            if (isSelectKey(keyCode)) {
                // Only the first ACTION_DOWN of a held key starts the long-press timer;
                // auto-repeats are ignored.
                when (event.action) {
                    KeyEvent.ACTION_DOWN -> {
                        if (event.repeatCount == 0) {
                            holder.longPress.start { onLongClick(item) }
                        }
                    }
                    // The controller's release result decides whether the key-up is consumed.
                    KeyEvent.ACTION_UP -> return@setOnKeyListener holder.longPress.release()
                    else -> holder.longPress.reset()
                }
                // Select key-downs are not consumed, so the normal click path still runs.
                false
            } else if (event.action != KeyEvent.ACTION_DOWN) {
                false
            } else {
            // NO_POSITION appears while the adapter is mid-update; such keys are left unhandled.
            val pos = holder.bindingAdapterPosition
            if (pos == RecyclerView.NO_POSITION) {
                false
            } else when (keyCode) {
                KeyEvent.KEYCODE_INFO -> {
                    // Info is offered only for real titles, never for navigation or category
                    // tiles.
                    val infoEnabled = !isNavigation && !isCategory
                    if (infoEnabled && onInfo != null) {
                        onInfo.invoke(item)
                        true
                    } else {
                        false
                    }
                }
                KeyEvent.KEYCODE_DPAD_RIGHT -> {
                    // If this is the last poster, consume DPAD_RIGHT.
                    if (pos == itemCount - 1) {
                        // Return true to indicate we've consumed the event here.
                        true
                    } else {
                        false
                    }
                }
                KeyEvent.KEYCODE_DPAD_LEFT -> {
                    // Left on the first tile is consumed only when onEdgeLeft reports it handled
                    // the move; otherwise default focus search runs.
                    if (pos == 0 && onEdgeLeft?.invoke() == true) {
                        true
                    } else {
                        false
                    }
                }
                // With no onVerticalMove callback the key is not consumed.
                KeyEvent.KEYCODE_DPAD_UP -> onVerticalMove?.invoke(pos, -1) == true
                KeyEvent.KEYCODE_DPAD_DOWN -> onVerticalMove?.invoke(pos, 1) == true
                else -> false
            }
            }
        }
    }

    override fun onViewRecycled(holder: VH) {
        // Drop any pending long-press state
        holder.longPress.reset()
        super.onViewRecycled(holder)
    }

    /**
     * Holds the tile's views; meta, rating and overview are hidden on every bind in this adapter.
     */
    class VH(binding: ItemPosterBinding) : RecyclerView.ViewHolder(binding.root) {
        val poster: ImageView = binding.ivPoster
        val title: TextView = binding.tvTitle
        val meta: TextView = binding.tvMeta
        val rating: TextView = binding.tvRating
        val overview: TextView = binding.tvOverview
        val watched: TextView = binding.tvWatchedBadge
        /**
         * One controller per holder, kept across rebinds, which is why recycling must reset it.
         */
        val longPress = TvLongPressController()
    }

    /**
     * Which key codes count as confirm is decided by RemoteKey.isConfirm.
     */
    private fun isSelectKey(keyCode: Int): Boolean {
        return RemoteKey.isConfirm(keyCode)
    }
}
