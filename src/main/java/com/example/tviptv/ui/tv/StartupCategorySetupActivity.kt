/*
 * Lets the user tick the movie and series categories loaded first at startup, and saves them as
 * two comma-separated id lists. load seeds chosen from the saved lists and fetches both types'
 * categories; show renders them followed by a Save row. onRow either toggles a pair in chosen and
 * redraws, or saves when the Save row is pressed. The shown list matches categories index for
 * index, so a position below categories.size is a category and the one after it is Save.
 */
package com.example.tviptv.ui.tv

import android.content.Intent
import android.os.Bundle
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import com.example.tviptv.AppPrefs
import com.example.tviptv.R
import com.example.tviptv.ServiceLocator
import com.example.tviptv.databinding.ActivitySectionBinding
import com.example.tviptv.db.CatalogType
import com.example.tviptv.localization.uiText
import com.example.tviptv.sync.SyncScheduler
import com.example.tviptv.ui.HomeActivity
import com.example.tviptv.ui.ResponsiveTvActivity
import com.example.tviptv.ui.screens.RowItem
import com.example.tviptv.ui.screens.SimpleRowAdapter
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * Chooses the movie and series categories loaded first on start. In setup mode (first run, from
 * the launcher or a login) saving goes on to Home and the startup warmup; from Settings it goes back.
 */
class StartupCategorySetupActivity : ResponsiveTvActivity() {
    private lateinit var b: ActivitySectionBinding
    private val adapter = SimpleRowAdapter(::onRow)
    /**
     * Keys pair the type with the id, so the same number as a movie and as a series are separate
     * choices. Insertion order is kept, and save writes ids in that order.
     */
    private val chosen = LinkedHashSet<Pair<CatalogType, Long>>()
    private var categories: List<Pair<CatalogType, RowItem>> = emptyList()

    /**
     * Marker payload for the Save row, matched by identity in onRow.
     */
    private object Save

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        b = ActivitySectionBinding.inflate(layoutInflater)
        setContentView(b.root)
        b.title.text = uiText(this, R.string.label_startup_categories)
        b.rv.layoutManager = LinearLayoutManager(this)
        b.rv.adapter = adapter
        // Rows change in place when ticked.
        b.rv.itemAnimator = null
        // Until load replaces it, the placeholder sits at position 0 with an empty categories
        // list. Pressing it reaches the Save check and does nothing, because its payload is not
        // Save.
        adapter.submit(listOf(RowItem(uiText(this, R.string.runtime_loading_ellipsis))))
        lifecycleScope.launch { load() }
    }

    private suspend fun load() {
        val ctx = this
        // Saved ids are seeded even if the provider no longer lists them, so they stay in chosen
        // and are written again on save.
        AppPrefs.csvToCategoryIds(AppPrefs.startupMovieCategoriesFlow(ctx).first()).forEach { chosen += CatalogType.MOVIE to it }
        AppPrefs.csvToCategoryIds(AppPrefs.startupSeriesCategoriesFlow(ctx).first()).forEach { chosen += CatalogType.SERIES to it }
        // With no credentials, orEmpty leaves both lists empty and only the Save row is shown.
        val creds = AppPrefs.credsFlow(ctx).first()
        // A provider that cannot list its categories leaves only the Save row: setup can still end.
        categories = listOf(CatalogType.MOVIE to R.string.runtime_movie_categories, CatalogType.SERIES to R.string.runtime_series_categories)
            .flatMap { (type, label) ->
                val list = try {
                    // A type whose fetch fails contributes no rows, while the other type can still
                    // show.
                    creds?.let { ServiceLocator.getCatalogRepository(ctx, it).listStartupCategories(type) }.orEmpty()
                } catch (e: CancellationException) {
                    throw e
                } catch (_: Throwable) {
                    emptyList()
                }
                list.mapNotNull { category ->
                    val id = category.categoryId.toLongOrNull() ?: return@mapNotNull null
                    // The subtitle is the type's label, and the payload carries the numeric id.
                    type to RowItem(category.categoryName, uiText(ctx, label), id)
                }
            }
        show()
        b.rv.post { b.rv.getChildAt(0)?.requestFocus() }
    }

    private fun show() {
        val selected = uiText(this, R.string.runtime_selected_lower)
        adapter.submit(categories.map { (type, row) ->
            val on = (type to row.payload as Long) in chosen
            // Ticked rows get the localized "selected" text appended to the type label and are
            // flagged selected.
            row.copy(subtitle = if (on) "${row.subtitle} • $selected" else row.subtitle, selected = on)
        } + RowItem(uiText(this, R.string.ui_save), payload = Save))
    }

    private fun onRow(position: Int) {
        if (position >= categories.size) {
            // save suspends, so it is launched; any other position past the categories does
            // nothing.
            if (adapter.getOrNull(position)?.payload === Save) lifecycleScope.launch { save() }
            return
        }
        val (type, row) = categories[position]
        val key = type to row.payload as Long
        // remove fails only when the key is absent, and then the key is added. Re-ticking a
        // category moves it to the end of the saved order.
        if (!chosen.remove(key)) chosen += key
        show()
    }

    private suspend fun save() {
        // Filters chosen per type in tick order. For example, [(MOVIE,5),(SERIES,2),(MOVIE,1)]
        // gives movies "5,1" and series "2".
        val csv = { type: CatalogType -> chosen.filter { it.first == type }.joinToString(",") { it.second.toString() } }
        AppPrefs.saveStartupCategories(this, movies = csv(CatalogType.MOVIE), series = csv(CatalogType.SERIES))
        // Only in setup mode does saving start the two warmups and open Home; otherwise the screen
        // just closes.
        if (intent.getBooleanExtra("extra_setup_mode", false)) {
            SyncScheduler.runStartupCategoryWarmup(this)
            SyncScheduler.runPostDefaultCatalogWarmup(this)
            startActivity(Intent(this, HomeActivity::class.java))
        }
        finish()
    }
}
