/*
 * Keeps an ordered list of ManageRow items for a RecyclerView and lets the caller reorder it by
 * moving whichever row last had focus. Focus listeners attached in onBindViewHolder record that
 * row's index in focusedPos. moveFocused relocates the row and keeps focusedPos on it. currentRows
 * hands back a snapshot of the resulting order. submit replaces every row and resets focus to the
 * first one.
 */
package com.example.tviptv.ui.tv

import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.example.tviptv.databinding.ItemManagePlainRowBinding

class TvManagePlainListAdapter(
    private val onClick: (Int) -> Unit = {}
) : RecyclerView.Adapter<TvManagePlainListAdapter.VH>() {

    private val items = mutableListOf<ManageRow>()
    // Index of the row whose view last gained focus; with an empty list it stays 0 and focusedRow
    // returns null through getOrNull.
    private var focusedPos = 0

    fun submit(list: List<ManageRow>) {
        items.clear()
        items.addAll(list)
        focusedPos = 0
        notifyDataSetChanged()
    }

    // Returns a copy, so later moves do not alter a list the caller already holds.
    fun currentRows(): List<ManageRow> = items.toList()

    fun focusedRow(): ManageRow? = items.getOrNull(focusedPos)

    // Moves the focused row by delta positions, clamped to the list bounds.
    fun moveFocused(delta: Int) {
        if (items.size < 2) return
        val from = focusedPos
        // Example: 5 rows, focus at 1, delta -3 gives -2, clamped to 0; the row moves to the top
        // and focus follows it.
        val to = (from + delta).coerceIn(0, items.size - 1)
        if (from == to) return
        val row = items.removeAt(from)
        items.add(to, row)
        focusedPos = to
        notifyItemMoved(from, to)
        notifyItemChanged(to)
    }

    class VH(val binding: ItemManagePlainRowBinding) : RecyclerView.ViewHolder(binding.root)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val b = ItemManagePlainRowBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return VH(b)
    }

    override fun onBindViewHolder(holder: VH, position: Int) {
        val row = items[position]
        holder.binding.title.text = row.title
        // Read at the click, like the focus below: moves shift rows without rebinding them all.
        holder.itemView.setOnClickListener { holder.bindingAdapterPosition.takeIf { it != RecyclerView.NO_POSITION }?.let(onClick) }
        holder.itemView.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                val pos = holder.bindingAdapterPosition.takeIf { it != RecyclerView.NO_POSITION }
                if (pos != null) focusedPos = pos
            }
        }
    }

    override fun getItemCount(): Int = items.size
}
