/*
 * Shows paged `LibraryItem`s as poster cards and routes remote-control input back to the caller.
 * Binding sets the title and watched badge, loads the poster with Coil, and wires click,
 * long-press, focus and key listeners to the constructor callbacks. Confirm-key long presses are
 * timed by each holder's own `TvLongPressController`, which is reset on recycle. `requestFocus`
 * lets a screen put focus back on an item by key once the list has loaded.
 */
package com.example.tviptv.ui.screens

import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.paging.PagingDataAdapter
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import coil.Coil
import coil.request.ImageRequest
import com.example.tviptv.R
import com.example.tviptv.databinding.ItemPosterBinding
import com.example.tviptv.library.LibraryItem
import com.example.tviptv.ui.navigation.RemoteKey
import com.example.tviptv.ui.util.TvLongPressController
import com.example.tviptv.util.DisplayTextUtil
import com.example.tviptv.util.RenameStore
import com.example.tviptv.util.WatchStateStore

class PosterAdapter(
    private val onClick: (LibraryItem) -> Unit,
    private val onLongClick: (LibraryItem) -> Unit,
    private val onFocus: ((LibraryItem) -> Unit)? = null,
    private val onFocusPosition: ((LibraryItem, Int) -> Unit)? = null,
    private val showOverviewInCard: Boolean = false,
    private val onFocusView: ((View, LibraryItem) -> Unit)? = null,
    private val edgeLeftSpanCount: Int = 1,
    private val onEdgeLeft: (() -> Boolean)? = null
) : PagingDataAdapter<LibraryItem, PosterAdapter.VH>(DIFF) {

    init {
        // PREVENT_WHEN_EMPTY holds back restoring the RecyclerView's saved scroll state until the
        // adapter has items, so it is not applied to an empty list before the first page arrives.
        stateRestorationPolicy = StateRestorationPolicy.PREVENT_WHEN_EMPTY
    }

    /**
     * Each holder owns its long-press controller, so press state belongs to the card view rather
     * than to the item bound to it.
     */
    class VH(binding: ItemPosterBinding) : RecyclerView.ViewHolder(binding.root) {
        val longPress = TvLongPressController()
        val poster = binding.ivPoster
        val title = binding.tvTitle
        val meta = binding.tvMeta
        val rating = binding.tvRating
        val overview = binding.tvOverview
        val watched = binding.tvWatchedBadge
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val inflater = LayoutInflater.from(parent.context)
        val binding = ItemPosterBinding.inflate(inflater, parent, false)
        return VH(binding)
    }

    /**
     * Scrolls to and focuses the item whose key is [itemKey], or [fallbackPosition] when no item
     * has that key. Returns false only when the list is empty.
     */
    fun requestFocus(rv: RecyclerView, itemKey: String, fallbackPosition: Int = 0): Boolean {
        // The snapshot holds only loaded items, so a key that has not been loaded yet uses the
        // fallback position.
        val snap = snapshot().items
        if (snap.isEmpty()) return false
        val indexByKey = snap.indexOfFirst { it.key == itemKey }.takeIf { it >= 0 }
        // Clamping keeps the position in range: with 3 items, a fallback of 10 becomes 2 and a
        // fallback of -1 becomes 0.
        val pos = (indexByKey ?: fallbackPosition).coerceIn(snap.indices)
        rv.scrollToPosition(pos)
        // Once a position is chosen the method returns true, even if none of the later retries
        // finds a holder.
        if (focusAttached(rv, pos)) return true
        // The holder may not be laid out yet; retry a few times.
        rv.post { focusAttached(rv, pos) }
        // The retries run on the next frame, after 100 ms and after 240 ms; each does nothing if
        // the holder is still not attached.
        rv.postDelayed({ focusAttached(rv, pos) }, 100)
        rv.postDelayed({ focusAttached(rv, pos) }, 240)
        return true
    }

    private fun focusAttached(rv: RecyclerView, position: Int): Boolean {
        // Yields null when the position has not been laid out yet.
        val holder = rv.findViewHolderForAdapterPosition(position) ?: return false
        return holder.itemView.requestFocus()
    }

    override fun onBindViewHolder(holder: VH, position: Int) {
        // Null items (paging placeholders) are left unbound.
        val item = getItem(position) ?: return
        holder.title.text = DisplayTextUtil.titleWithYear(RenameStore.displayTitle(holder.itemView.context, item), item.year)
        // Meta, rating and overview are always hidden here.
        holder.meta.visibility = View.GONE
        holder.rating.visibility = View.GONE
        holder.overview.visibility = View.GONE
        holder.watched.visibility = if (WatchStateStore.isWatched(holder.itemView.context, item)) View.VISIBLE else View.GONE
        val poster = holder.poster
        val loader = Coil.imageLoader(poster.context)
        // Placeholder and error use the same icon, so a missing or failing poster URL shows the
        // same fallback.
        val request = ImageRequest.Builder(poster.context)
            .data(item.posterUrl)
            .target(poster)
            .crossfade(false)
            .placeholder(R.drawable.ic_movies)
            .error(R.drawable.ic_movies)
            .build()
        loader.enqueue(request)
        holder.itemView.setOnClickListener {
            // A press that already fired as a long press is not also delivered as a click.
            if (holder.longPress.consumeClick()) return@setOnClickListener
            onClick(item)
        }
        holder.itemView.setOnLongClickListener {
            // The result of `triggerNow` is returned as the listener's handled flag.
            holder.longPress.triggerNow { onLongClick(item) }
        }
        holder.itemView.setOnFocusChangeListener { v, hasFocus ->
            if (hasFocus) {
                onFocus?.invoke(item)
                // The position is reported only while the holder is still bound to one.
                holder.bindingAdapterPosition.takeIf { it != RecyclerView.NO_POSITION }
                    ?.let { onFocusPosition?.invoke(item, it) }
                onFocusView?.invoke(v, item)
            }
        }
        holder.itemView.setOnKeyListener { _, keyCode, event ->
            when {
                // On the first confirm DOWN (repeatCount 0) the long-press timer starts and false
                // is returned, so normal click handling still runs; on UP, the result of `release`
                // decides whether the key is consumed; any other action resets the timer.
                isSelectKey(keyCode) -> when (event.action) {
                    KeyEvent.ACTION_DOWN -> {
                        if (event.repeatCount == 0) {
                            holder.longPress.start { onLongClick(item) }
                        }
                        false
                    }
                    KeyEvent.ACTION_UP -> holder.longPress.release()
                    else -> {
                        holder.longPress.reset()
                        false
                    }
                }
                // Apart from confirm, only D-pad LEFT DOWN events are handled; everything else
                // falls through to default focus search.
                event.action != KeyEvent.ACTION_DOWN -> false
                keyCode != KeyEvent.KEYCODE_DPAD_LEFT -> false
                else -> {
                    val position = holder.bindingAdapterPosition
                    if (position == RecyclerView.NO_POSITION) {
                        false
                    } else {
                        // The span is at least 1 so the modulo cannot divide by zero. With span 4,
                        // positions 0, 4 and 8 are in the first column, and position 5 (5 % 4 = 1)
                        // is not.
                        val span = edgeLeftSpanCount.coerceAtLeast(1)
                        val isFirstColumn = position % span == 0
                        if (isFirstColumn) {
                            // LEFT is consumed only when `onEdgeLeft` exists and returns true.
                            onEdgeLeft?.invoke() == true
                        } else {
                            false
                        }
                    }
                }
            }
        }
    }

    override fun onViewRecycled(holder: VH) {
        // Resetting stops a pending press from carrying over to the next item bound to this view.
        holder.longPress.reset()
        super.onViewRecycled(holder)
    }

    private fun isSelectKey(keyCode: Int): Boolean = RemoteKey.isConfirm(keyCode)

    companion object {
        private val DIFF = object : DiffUtil.ItemCallback<LibraryItem>() {
            // Items match by key and compare by full equality, so a changed field on the same key
            // rebinds the card.
            override fun areItemsTheSame(oldItem: LibraryItem, newItem: LibraryItem): Boolean = oldItem.key == newItem.key
            override fun areContentsTheSame(oldItem: LibraryItem, newItem: LibraryItem): Boolean = oldItem == newItem
        }
    }
}
