/*
 * Drives a vertical menu in a RecyclerView, binding each MenuItem's icon and title and keeping one
 * selected index that every holder reads and writes. Each holder wires focus, click, key and touch
 * listeners. Focus or click moves the selection and fires onFocus or onClick, D-pad up and down
 * move focus one row, and holding confirm or a touch for two seconds fires onHold and swallows the
 * click that follows. Selection changes are written straight onto the on-screen views' isSelected,
 * so the adapter keeps its RecyclerView between attach and detach.
 */
package com.example.tviptv.ui.menu

import android.os.Handler
import android.os.Looper
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.example.tviptv.databinding.ItemLeftMenuBinding
import com.example.tviptv.ui.navigation.RemoteKey

class MenuAdapter(
    private val items: List<MenuItem>,
    private val onClick: (MenuItem) -> Unit,
    private val onFocus: (MenuItem) -> Unit = {},
    private val onHold: (MenuItem) -> Unit = {}
) : RecyclerView.Adapter<MenuAdapter.VH>() {

    // Index into items, starting at 0 and shared by all holders; only updateSelection and
    // selectTitle change it.
    private var selected = 0
    private var attachedRecyclerView: RecyclerView? = null

    init {
        setHasStableIds(true)
        // RecyclerView holds back restoring saved scroll state until the adapter has items.
        stateRestorationPolicy = StateRestorationPolicy.PREVENT_WHEN_EMPTY
    }

    inner class VH(private val binding: ItemLeftMenuBinding) : RecyclerView.ViewHolder(binding.root) {
        /**
         * Main-looper handler, so hold runnables run on the UI thread that owns the views.
         */
        private val handler = Handler(Looper.getMainLooper())
        private val holdDelayMs = 2000L
        private var holdRunnable: Runnable? = null
        private var holdTriggered = false

        fun bind(item: MenuItem, isSelected: Boolean) {
            binding.icon.setImageResource(item.iconRes)
            binding.title.text = item.title
            binding.root.isSelected = isSelected

            binding.root.setOnFocusChangeListener { _, hasFocus ->
                if (!hasFocus) return@setOnFocusChangeListener
                updateSelection()
                onFocus(item)
            }

            binding.root.setOnClickListener {
                // A completed hold makes the release produce a click; that one click is dropped
                // and the flag is cleared.
                if (holdTriggered) {
                    holdTriggered = false
                    return@setOnClickListener
                }
                updateSelection()
                onClick(item)
            }

            // Up and down are consumed here. Confirm keys return false so the view still performs
            // its normal click on release.
            binding.root.setOnKeyListener { _, keyCode, event ->
                if (event.action == KeyEvent.ACTION_DOWN) {
                    when (keyCode) {
                        KeyEvent.KEYCODE_DPAD_UP -> return@setOnKeyListener moveFocus(-1)
                        KeyEvent.KEYCODE_DPAD_DOWN -> return@setOnKeyListener moveFocus(1)
                    }
                }

                if (!RemoteKey.isConfirm(keyCode)) {
                    return@setOnKeyListener false
                }

                when (event.action) {
                    KeyEvent.ACTION_DOWN -> {
                        // Удержание запускается только первым keyDown, повторы игнорируются.
                        if (event.repeatCount == 0) {
                            startHold(item)
                        }
                    }
                    KeyEvent.ACTION_UP -> {
                        releaseHold()
                    }
                }
                false
            }

            // Returns false so the view's own touch handling still produces clicks.
            binding.root.setOnTouchListener { _, event ->
                when (event.actionMasked) {
                    MotionEvent.ACTION_DOWN -> startHold(item)
                    MotionEvent.ACTION_UP,
                    MotionEvent.ACTION_CANCEL,
                    MotionEvent.ACTION_OUTSIDE -> {
                        releaseHold()
                    }
                }
                false
            }
        }

        /**
         * Example: press at t=0 and the runnable fires at t=2000, setting holdTriggered and
         * calling onHold. A release before 2000 removes it, and the click goes through.
         */
        private fun startHold(item: MenuItem) {
            cancelHold()
            holdTriggered = false
            holdRunnable = Runnable {
                holdTriggered = true
                updateSelection()
                onHold(item)
            }
            handler.postDelayed(holdRunnable!!, holdDelayMs)
        }

        /**
         * Example: release at t=2500 after a hold schedules the reset for t=2850, so a click
         * arriving in between is swallowed.
         */
        private fun releaseHold() {
            val wasTriggered = holdTriggered
            cancelHold()
            if (wasTriggered) {
                // Гасим один последующий click после long-press,
                // но не блокируем следующий нормальный клик.
                handler.postDelayed({ holdTriggered = false }, 350)
            }
        }

        private fun updateSelection() {
            // NO_POSITION while the holder is unbound or being removed; the selection is then left
            // alone.
            val position = bindingAdapterPosition
            if (position == RecyclerView.NO_POSITION) return
            val oldPosition = selected
            selected = position
            if (oldPosition != selected) {
                updateAttachedSelection(oldPosition, selected)
            }
            // Marks this view selected even when the index did not change.
            binding.root.isSelected = true
        }

        private fun moveFocus(delta: Int): Boolean {
            // With an empty list the key is still consumed.
            if (itemCount <= 0) return true

            val recyclerView = binding.root.parent as? RecyclerView ?: return true
            // Falls back to absoluteAdapterPosition and then to the shared selection if the holder
            // has no binding position.
            val currentPosition = bindingAdapterPosition
                .takeIf { it != RecyclerView.NO_POSITION }
                ?: absoluteAdapterPosition.takeIf { it != RecyclerView.NO_POSITION }
                ?: selected
            val targetPosition = currentPosition + delta

            // Example: up on row 0 gives -1, which is consumed so focus cannot leave the list.
            if (targetPosition !in 0 until itemCount) {
                // На краях списка оставляем D-pad внутри меню.
                return true
            }

            // Scrolls the target to the top so it gets laid out. Focus is requested in a post
            // because its holder may only exist after the next layout; if it is still missing,
            // focus stays put.
            recyclerView.stopScroll()
            (recyclerView.layoutManager as? LinearLayoutManager)
                ?.scrollToPositionWithOffset(targetPosition, 0)
                ?: recyclerView.scrollToPosition(targetPosition)

            recyclerView.post {
                recyclerView.findViewHolderForAdapterPosition(targetPosition)
                    ?.itemView
                    ?.requestFocus()
            }
            return true
        }

        private fun cancelHold() {
            holdRunnable?.let(handler::removeCallbacks)
            holdRunnable = null
        }

        /**
         * Drops any pending hold and all listeners so a reused view never fires callbacks for its
         * previous item.
         */
        fun recycle() {
            cancelHold()
            holdTriggered = false
            binding.root.setOnFocusChangeListener(null)
            binding.root.setOnClickListener(null)
            binding.root.setOnKeyListener(null)
            binding.root.setOnTouchListener(null)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val binding = ItemLeftMenuBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return VH(binding)
    }

    override fun onBindViewHolder(holder: VH, position: Int) {
        holder.bind(items[position], position == selected)
    }

    override fun getItemCount(): Int = items.size

    // Id is derived from the title's hash, so an item keeps its id while its title is unchanged.
    override fun getItemId(position: Int): Long = items[position].title.hashCode().toLong()

    // Returns an empty string when selected is outside items.
    fun selectedTitle(): String = items.getOrNull(selected)?.title ?: ""

    // Clamped to the list bounds; an empty list gives 0.
    fun selectedPosition(): Int = selected.coerceIn(0, (items.size - 1).coerceAtLeast(0))

    fun selectTitle(title: String) {
        val newPos = items.indexOfFirst { it.title == title }
        // Unknown titles and the current one are ignored. With duplicate titles the first match
        // wins.
        if (newPos < 0 || newPos == selected) return
        val oldPos = selected
        selected = newPos
        updateAttachedSelection(oldPos, selected)
    }

    // Only holders currently laid out are touched; others pick up the state in onBindViewHolder.
    private fun updateAttachedSelection(oldPosition: Int, newPosition: Int) {
        val recyclerView = attachedRecyclerView ?: return
        recyclerView.findViewHolderForAdapterPosition(oldPosition)?.itemView?.isSelected = false
        recyclerView.findViewHolderForAdapterPosition(newPosition)?.itemView?.isSelected = true
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        attachedRecyclerView = recyclerView
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        // Cleared only if it is the RecyclerView this adapter last attached to.
        if (attachedRecyclerView === recyclerView) {
            attachedRecyclerView = null
        }
        super.onDetachedFromRecyclerView(recyclerView)
    }

    override fun onViewRecycled(holder: VH) {
        holder.recycle()
        super.onViewRecycled(holder)
    }
}
