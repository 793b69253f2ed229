/*
 * Shows a list of rows with a title and an optional subtitle, and reports short clicks and
 * optional long presses by adapter position. Touch long clicks and held Select/OK keys both go
 * through a TvLongPressController owned by each holder. Its state is reset on every bind and
 * recycle, so it never carries over between rows. The click listener checks the controller first,
 * so a click can be skipped when it reports one to consume.
 */
package com.example.tviptv.ui.screens

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.core.view.isVisible
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.example.tviptv.databinding.ItemRowBinding
import com.example.tviptv.ui.navigation.RemoteKey
import com.example.tviptv.ui.util.TvLongPressController

/**
 * Lista reutilizable de filas.
 * Soporta clic corto siempre y clic largo opcional.
 */
class SimpleRowAdapter(
    private val onClick: (Int) -> Unit,
    private val onLongClick: ((Int) -> Unit)? = null
) : ListAdapter<RowItem, SimpleRowAdapter.VH>(DIFF) {

    /**
     * Each holder owns its own controller, so press state belongs to one visible row.
     */
    class VH(val binding: ItemRowBinding) : RecyclerView.ViewHolder(binding.root) {
        // Una pulsación larga por botón.
        val longPress = TvLongPressController()
    }

    companion object {
        /**
         * Rows are matched by title and subtitle, so two rows with equal title and subtitle count
         * as the same item, and changes in other fields only cause a rebind.
         */
        private val DIFF = object : DiffUtil.ItemCallback<RowItem>() {
            override fun areItemsTheSame(oldItem: RowItem, newItem: RowItem): Boolean {
                return oldItem.title == newItem.title && oldItem.subtitle == newItem.subtitle
            }

            override fun areContentsTheSame(oldItem: RowItem, newItem: RowItem): Boolean {
                return oldItem == newItem
            }
        }
    }

    fun submit(list: List<RowItem>) {
        submitList(list)
    }

    /**
     * Indexes currentList directly, so an out-of-range position throws, while getOrNull returns
     * null instead.
     */
    public override fun getItem(position: Int): RowItem {
        return currentList[position]
    }

    fun getOrNull(position: Int): RowItem? {
        return currentList.getOrNull(position)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val b = ItemRowBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return VH(b)
    }

    override fun onBindViewHolder(holder: VH, position: Int) {
        holder.longPress.reset()
        // The reset runs before this null check, so a stale press is cleared even when the
        // position has no row.
        val row = getOrNull(position) ?: return
        holder.binding.title.text = row.title
        holder.binding.subtitle.text = row.subtitle ?: ""
        holder.binding.subtitle.isVisible = !row.subtitle.isNullOrBlank()
        holder.itemView.isSelected = row.selected
        // For example, title "News" and subtitle "HD" give "News. HD", and a null subtitle gives
        // just "News".
        holder.itemView.contentDescription = listOfNotNull(row.title, row.subtitle).joinToString(". ")

        holder.itemView.setOnClickListener {
            if (holder.longPress.consumeClick()) return@setOnClickListener
            // The position is read when the click happens, not captured at bind time, because the
            // row may have moved since.
            val pos = holder.bindingAdapterPosition
            if (pos != RecyclerView.NO_POSITION) onClick(pos)
        }
        // Clic largo táctil tradicional.
        if (onLongClick == null) {
            holder.itemView.setOnLongClickListener(null)
        } else {
            // Whatever triggerNow returns becomes this listener's result, which decides whether
            // the long click is consumed.
            holder.itemView.setOnLongClickListener {
                holder.longPress.triggerNow {
                    val pos = holder.bindingAdapterPosition
                    if (pos != RecyclerView.NO_POSITION) onLongClick.invoke(pos)
                }
            }
        }

        // Clic largo con Select/OK. El controller evita autorepeticiones y duplicados.
        holder.itemView.setOnKeyListener { _, keyCode, event ->
            if (onLongClick == null || !RemoteKey.isConfirm(keyCode)) return@setOnKeyListener false
            when (event.action) {
                android.view.KeyEvent.ACTION_DOWN -> {
                    val trigger: () -> Unit = {
                        val pos = holder.bindingAdapterPosition
                        if (pos != RecyclerView.NO_POSITION) onLongClick.invoke(pos)
                    }
                    // The first DOWN starts a press, and repeats while the button is held go to
                    // triggerNow. Returning false lets the DOWN continue to default handling.
                    if (event.repeatCount == 0) holder.longPress.start(trigger) else holder.longPress.triggerNow(trigger)
                    false
                }
                // The value from release() decides whether the UP event is consumed.
                android.view.KeyEvent.ACTION_UP -> holder.longPress.release()
                else -> { holder.longPress.reset(); false }
            }
        }
    }

    override fun onViewRecycled(holder: VH) {
        holder.longPress.reset()
        super.onViewRecycled(holder)
    }
}
