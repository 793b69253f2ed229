package com.example.tviptv.ui.tv

import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.example.tviptv.AppPrefs
import com.example.tviptv.R
import com.example.tviptv.ServiceLocator
import com.example.tviptv.databinding.ActivitySectionBinding
import com.example.tviptv.databinding.ItemManageRowBinding
import com.example.tviptv.db.CatalogType
import com.example.tviptv.localization.uiText
import com.example.tviptv.ui.ResponsiveTvActivity
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * The provider's movie or series categories ("extra_type" = MOVIE or SERIES): OK shows or hides
 * one, Left/Right move it up or down. The shown ones, in their order, are saved as the whitelist
 * the catalog reads; all shown in the provider's order saves an empty whitelist (everything).
 */
class ManageMediaCategoriesActivity : ResponsiveTvActivity() {
    private class Row(val id: Long, val name: String, var shown: Boolean)

    private lateinit var b: ActivitySectionBinding
    private lateinit var type: CatalogType
    private val rows = mutableListOf<Row>()
    private var providerOrder = emptyList<Long>()
    private val adapter = RowAdapter()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        type = if (intent.getStringExtra("extra_type") == CatalogType.SERIES.name) CatalogType.SERIES else CatalogType.MOVIE
        b = ActivitySectionBinding.inflate(layoutInflater)
        setContentView(b.root)
        b.title.text = uiText(this, if (type == CatalogType.SERIES) R.string.runtime_series_categories else R.string.runtime_movie_categories)
        b.rv.layoutManager = LinearLayoutManager(this)
        b.rv.adapter = adapter
        lifecycleScope.launch {
            val creds = AppPrefs.credsFlow(this@ManageMediaCategoriesActivity).first() ?: return@launch
            val categories = runCatching {
                ServiceLocator.getCatalogRepository(this@ManageMediaCategoriesActivity, creds).listManageableCategories(type)
            }.getOrDefault(emptyList())
            val all = categories.mapNotNull { c -> c.categoryId.toLongOrNull()?.let { Row(it, c.categoryName, true) } }
            providerOrder = all.map { it.id }
            val whitelist = AppPrefs.csvToCategoryIds(whitelistFlow().first())
            val byId = all.associateBy { it.id }
            val shown = whitelist.mapNotNull { byId[it] }
            rows.clear()
            if (shown.isEmpty()) {
                rows.addAll(all)
            } else {
                rows.addAll(shown)
                rows.addAll(all.filter { it.id !in whitelist }.onEach { it.shown = false })
            }
            adapter.notifyDataSetChanged()
        }
    }

    private fun whitelistFlow() =
        if (type == CatalogType.SERIES) AppPrefs.seriesCategoryWhitelistFlow(this) else AppPrefs.movieCategoryWhitelistFlow(this)

    private fun toggle(position: Int) {
        val row = rows.getOrNull(position) ?: return
        row.shown = !row.shown
        adapter.notifyItemChanged(position)
        save()
    }

    private fun move(position: Int, delta: Int): Boolean {
        val to = position + delta
        if (position !in rows.indices || to !in rows.indices) return false
        rows.add(to, rows.removeAt(position))
        adapter.notifyItemMoved(position, to)
        b.rv.post { b.rv.findViewHolderForAdapterPosition(to)?.itemView?.requestFocus() }
        save()
        return true
    }

    private fun save() {
        val shown = rows.filter { it.shown }.map { it.id }
        val csv = if (shown == providerOrder) "" else shown.joinToString(",")
        lifecycleScope.launch {
            if (type == CatalogType.SERIES) {
                AppPrefs.setSeriesCategoryWhitelist(this@ManageMediaCategoriesActivity, csv)
            } else {
                AppPrefs.setMovieCategoryWhitelist(this@ManageMediaCategoriesActivity, csv)
            }
        }
    }

    private inner class RowAdapter : RecyclerView.Adapter<RowAdapter.VH>() {
        inner class VH(val binding: ItemManageRowBinding) : RecyclerView.ViewHolder(binding.root)

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            VH(ItemManageRowBinding.inflate(LayoutInflater.from(parent.context), parent, false))

        override fun onBindViewHolder(holder: VH, position: Int) {
            val row = rows[position]
            holder.binding.title.text = row.name
            holder.binding.cb.isChecked = row.shown
            holder.itemView.setOnClickListener { toggle(holder.bindingAdapterPosition) }
            holder.itemView.setOnKeyListener { _, keyCode, event ->
                if (event.action != KeyEvent.ACTION_DOWN) return@setOnKeyListener false
                when (keyCode) {
                    KeyEvent.KEYCODE_DPAD_LEFT -> move(holder.bindingAdapterPosition, -1)
                    KeyEvent.KEYCODE_DPAD_RIGHT -> move(holder.bindingAdapterPosition, 1)
                    else -> false
                }
            }
        }

        override fun getItemCount() = rows.size
    }
}
