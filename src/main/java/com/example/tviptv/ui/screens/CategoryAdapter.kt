/*
 * Adapter for a list of LeftPaneItem rows that shows each title, marks the row whose id equals
 * activeId as selected, and handles D-pad up and down itself so focus moves row by row. Two shared
 * positions drive focus: pendingFocusPosition is a row that should take focus once its view
 * exists, and lastFocusedPosition is the row focused most recently. submit and requestFocusAt set
 * the pending target, onBindViewHolder and posted retries consume it, and the focus listener
 * clears it whenever any row gains focus.
 */
package com.example.tviptv.ui.screens

import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.example.tviptv.databinding.ItemCategoryBinding

class CategoryAdapter(
    private val onClick: (LeftPaneItem) -> Unit,
    private val onKey: ((item: LeftPaneItem, keyCode: Int, event: KeyEvent) -> Boolean)? = null,
    private val onFocus: ((LeftPaneItem) -> Unit)? = null,
    private val discreteVerticalNavigation: Boolean = false
) : RecyclerView.Adapter<CategoryAdapter.VH>() {

    private val items = mutableListOf<LeftPaneItem>()
    private var activeId: String? = null
    /**
     * NO_POSITION means no row is waiting for focus.
     */
    private var pendingFocusPosition = RecyclerView.NO_POSITION
    /**
     * Used to carry focus across submit and as a fallback start point in moveFocus.
     */
    private var lastFocusedPosition = RecyclerView.NO_POSITION

    init {
        // Ids come from stableLongId, so a row keeps its id across submit while its id, title and
        // kind stay the same.
        setHasStableIds(true)
        stateRestorationPolicy = StateRestorationPolicy.PREVENT_WHEN_EMPTY
    }

    fun submit(list: List<LeftPaneItem>) {
        // Read before clearing, because lastFocusedPosition indexes the old list.
        val lastId = items.getOrNull(lastFocusedPosition)?.id
        items.clear()
        items.addAll(list)
        // Focus follows the item by id, e.g. the old row 3 with id "b" now at index 1 gives a
        // pending position of 1.
        pendingFocusPosition = lastId
            ?.let { id -> items.indexOfFirst { it.id == id } }
            ?: RecyclerView.NO_POSITION
        // If that id is gone, the same index is reused when still valid; old index 5 in a new
        // 4-item list leaves no target.
        if (pendingFocusPosition == RecyclerView.NO_POSITION &&
            lastFocusedPosition in items.indices
        ) {
            pendingFocusPosition = lastFocusedPosition
        }
        // A full rebind lets onBindViewHolder see the new pending position.
        notifyDataSetChanged()
    }

    fun setActive(id: String?) {
        if (activeId == id) return
        activeId = id
        // Every row is rebound so each one recomputes isSelected against the new activeId.
        notifyItemRangeChanged(0, itemCount)
    }

    /**
     * Returns false only on an empty list; otherwise the position is clamped (10 with 4 items
     * becomes 3) and true is returned even if focus lands later.
     */
    fun requestFocusAt(recyclerView: RecyclerView, position: Int = 0): Boolean {
        if (items.isEmpty()) return false
        val safePosition = position.coerceIn(0, items.lastIndex)
        pendingFocusPosition = safePosition
        // Stops a running fling so it cannot carry the target row away again.
        recyclerView.stopScroll()
        recyclerView.findViewHolderForAdapterPosition(safePosition)?.itemView?.let { view ->
            pendingFocusPosition = RecyclerView.NO_POSITION
            lastFocusedPosition = safePosition
            view.requestFocus()
            return true
        }
        (recyclerView.layoutManager as? LinearLayoutManager)
            ?.scrollToPositionWithOffset(safePosition, 0)
            ?: recyclerView.scrollToPosition(safePosition)
        // Retries on the next frame and at 40 and 90 ms, giving the layout time to attach the row
        // after the scroll.
        recyclerView.post { requestAttachedFocus(recyclerView, safePosition) }
        recyclerView.postDelayed({ requestAttachedFocus(recyclerView, safePosition) }, 40L)
        recyclerView.postDelayed({ requestAttachedFocus(recyclerView, safePosition) }, 90L)
        return true
    }

    private fun requestAttachedFocus(recyclerView: RecyclerView, position: Int) {
        // The list may have changed since the retry was posted.
        if (position !in 0 until itemCount) return
        recyclerView.findViewHolderForAdapterPosition(position)?.itemView?.let { view ->
            pendingFocusPosition = RecyclerView.NO_POSITION
            lastFocusedPosition = position
            view.requestFocus()
        }
    }

    /**
     * Always returns true, so the key is consumed even with no items.
     */
    fun moveFocus(recyclerView: RecyclerView, delta: Int): Boolean {
        if (itemCount <= 0) {
            return true
        }
        val focusedPosition = (recyclerView.focusedChild ?: recyclerView.findFocus())
            ?.let { recyclerView.getChildAdapterPosition(it) }
            ?.takeIf { it != RecyclerView.NO_POSITION }
        val visiblePosition = (recyclerView.layoutManager as? LinearLayoutManager)
            ?.findFirstVisibleItemPosition()
            ?.takeIf { it != RecyclerView.NO_POSITION }
        // A pending target comes first, so a press made while an earlier move is still waiting for
        // its row steps on from that target. The actual focused row, the last focused row, the
        // first visible row and 0 follow.
        val currentPosition = pendingFocusPosition.takeIf { it in 0 until itemCount }
            ?: focusedPosition
            ?: lastFocusedPosition.takeIf { it in 0 until itemCount }
            ?: visiblePosition
            ?: 0
        // At the ends the target is clamped, e.g. 0 − 1 stays 0 and focus is simply re-requested.
        val nextPosition = (currentPosition + delta).coerceIn(0, itemCount - 1)
        requestFocusAt(recyclerView, nextPosition)
        return true
    }

    private fun moveVerticalFocus(holder: VH, delta: Int): Boolean {
        // A detached holder still consumes the key.
        val recyclerView = holder.itemView.parent as? RecyclerView ?: return true
        val position = holder.bindingAdapterPosition
            .takeIf { it != RecyclerView.NO_POSITION }
            ?: holder.absoluteAdapterPosition.takeIf { it != RecyclerView.NO_POSITION }
        if (position != null) {
            lastFocusedPosition = position
        }
        return moveFocus(recyclerView, delta)
    }

    override fun getItemId(position: Int): Long =
        items.getOrNull(position)?.stableLongId() ?: position.toLong()

    class VH(binding: ItemCategoryBinding) : RecyclerView.ViewHolder(binding.root) {
        val title: TextView = binding.tvTitle
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val b = ItemCategoryBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return VH(b)
    }

    override fun onBindViewHolder(holder: VH, position: Int) {
        val item = items[position]
        holder.title.text = item.title

        holder.itemView.isSelected = item.id == activeId
        // Listeners capture the item bound here, so a rebind replaces them.
        holder.itemView.setOnClickListener { onClick(item) }
        // Up and down on ACTION_DOWN never reach onKey. Every other key, and every ACTION_UP, goes
        // to onKey.
        holder.itemView.setOnKeyListener { _, keyCode, event ->
            if (event.action == KeyEvent.ACTION_DOWN) {
                when (keyCode) {
                    KeyEvent.KEYCODE_DPAD_UP -> {
                        // Auto-repeat from a held key is swallowed, so one press moves exactly one
                        // row.
                        if (discreteVerticalNavigation && event.repeatCount > 0) {
                            return@setOnKeyListener true
                        }
                        return@setOnKeyListener moveVerticalFocus(holder, -1)
                    }
                    KeyEvent.KEYCODE_DPAD_DOWN -> {
                        if (discreteVerticalNavigation && event.repeatCount > 0) {
                            return@setOnKeyListener true
                        }
                        return@setOnKeyListener moveVerticalFocus(holder, 1)
                    }
                }
            }
            // A missing onKey counts as not handled.
            onKey?.invoke(item, keyCode, event) == true
        }
        holder.itemView.setOnFocusChangeListener { v, hasFocus ->
            if (hasFocus) {
                v.isSelected = true
                val position = holder.bindingAdapterPosition
                    .takeIf { it != RecyclerView.NO_POSITION }
                    ?: holder.absoluteAdapterPosition.takeIf { it != RecyclerView.NO_POSITION }
                if (position != null) {
                    lastFocusedPosition = position
                }
                // Any real focus arrival cancels a pending target, so a later bind cannot pull
                // focus back.
                pendingFocusPosition = RecyclerView.NO_POSITION
                onFocus?.invoke(item)
            } else {
                v.isSelected = false
                // Deferred so the check sees the state after the focus change; it is skipped if
                // the holder was rebound to another item.
                v.post {
                    val pos =
                        holder.bindingAdapterPosition.takeIf { it != RecyclerView.NO_POSITION }
                            ?: holder.absoluteAdapterPosition.takeIf {
                                it != RecyclerView.NO_POSITION
                            }
                            ?: return@post
                    // Если фокус уже переехал на другой элемент, старый пункт
                    // чуть позже возвращает себе только состояние «активный».
                    if (items.getOrNull(pos)?.id == item.id && !v.hasFocus()) {
                        v.isSelected = item.id == activeId
                    }
                }
            }
        }

        if (position == pendingFocusPosition) {
            // Waits a frame for the view to attach, then rechecks both positions, since the list
            // or target may have changed meanwhile.
            holder.itemView.post {
                val pos = holder.bindingAdapterPosition.takeIf { it != RecyclerView.NO_POSITION }
                    ?: holder.absoluteAdapterPosition.takeIf { it != RecyclerView.NO_POSITION }
                    ?: return@post
                if (pos == pendingFocusPosition) {
                    pendingFocusPosition = RecyclerView.NO_POSITION
                    lastFocusedPosition = pos
                    holder.itemView.requestFocus()
                }
            }
        }
    }

    override fun getItemCount(): Int = items.size

    /**
     * The hash runs over the id, title and kind name joined with "|", starting from a fixed seed
     * and multiplying by 31 per character with silent Long overflow. For the text "a" it gives 31
     * × seed + 97.
     */
    private fun LeftPaneItem.stableLongId(): Long {
        val text = "$id|$title|${kind.name}"
        var hash = 1125899906842597L
        text.forEach { ch ->
            hash = 31 * hash + ch.code
        }
        return hash
    }
}
