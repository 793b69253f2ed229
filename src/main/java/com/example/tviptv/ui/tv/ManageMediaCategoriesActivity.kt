/*
 * Lets the user show, hide and reorder one catalog type's provider categories, and stores the
 * result as a comma-separated whitelist. onCreate sets up the list and launches load, which reads
 * the credentials, fetches the categories and builds rows from the saved whitelist. toggle and the
 * channel or page keys change the rows held by the adapter, and each change calls save at once.
 * names and serverOrder are filled by load and read by row and save.
 */
package com.example.tviptv.ui.tv

import android.os.Bundle
import android.view.KeyEvent
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import com.example.tviptv.AppPrefs
import com.example.tviptv.R
import com.example.tviptv.ServiceLocator
import com.example.tviptv.databinding.ActivitySectionBinding
import com.example.tviptv.db.CatalogType
import com.example.tviptv.localization.uiText
import com.example.tviptv.ui.ResponsiveTvActivity
import com.example.tviptv.ui.util.DeltaToast
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * Settings' movie or series category manager ("extra_type" = MOVIE or SERIES), and through
 * [TvManageCategoriesActivity] the live one: shows, hides and orders the provider's categories. The
 * shown ones, in their order, are saved as the whitelist the catalog (or the TV section) reads; all
 * of them shown in the provider's order saves an empty whitelist (all categories).
 */
open class ManageMediaCategoriesActivity : ResponsiveTvActivity() {
    private lateinit var b: ActivitySectionBinding
    /**
     * The adapter is handed toggle as its row callback; the rows it holds are the only source save
     * reads.
     */
    private val adapter = TvManagePlainListAdapter(::toggle)
    /**
     * Any extra_type other than "SERIES", including a missing one, gives MOVIE; subclasses
     * override this to fix the type.
     */
    protected open val type: CatalogType
        get() = if (intent.getStringExtra("extra_type") == CatalogType.SERIES.name) CatalogType.SERIES else CatalogType.MOVIE
    /**
     * Numeric category ids in the order the provider listed them, which save compares against to
     * detect the default state.
     */
    private var serverOrder: List<Long> = emptyList()
    /**
     * Id to name; categories whose id is not a number never get in here, so they are never listed
     * or saved.
     */
    private var names: Map<Long, String> = emptyMap()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        b = ActivitySectionBinding.inflate(layoutInflater)
        setContentView(b.root)
        val title = when (type) {
            CatalogType.LIVE -> R.string.label_manage_tv_categories
            CatalogType.MOVIE -> R.string.label_manage_movie_categories
            CatalogType.SERIES -> R.string.label_manage_series_categories
        }
        // The hint goes on a second line under the title in the same view.
        b.title.text = uiText(title) + "\n" + uiText(R.string.tv_manage_categories_hint)
        b.rv.layoutManager = LinearLayoutManager(this)
        b.rv.adapter = adapter
        // load runs in lifecycleScope, so it is cancelled when the activity is destroyed.
        lifecycleScope.launch { load() }
    }

    private fun whitelistFlow() = when (type) {
        CatalogType.LIVE -> AppPrefs.tvCategoryWhitelistFlow(this)
        CatalogType.MOVIE -> AppPrefs.movieCategoryWhitelistFlow(this)
        CatalogType.SERIES -> AppPrefs.seriesCategoryWhitelistFlow(this)
    }

    private suspend fun load() {
        // Without credentials the screen shows a toast and closes, and nothing below runs.
        val creds = AppPrefs.credsFlow(this).first() ?: run {
            DeltaToast.show(this, uiText(R.string.runtime_xtream_credentials_are_missing_939c3932))
            finish()
            return
        }
        // A failed fetch shows its message and carries on with an empty list, so the screen stays
        // open with no rows.
        val categories = runCatching {
            ServiceLocator.getCatalogRepository(this, creds).listManageableCategories(type)
        }.getOrElse {
            DeltaToast.show(this, it.message ?: uiText(R.string.runtime_unable_to_load))
            emptyList()
        }
        // For a duplicate id, toMap keeps the last name, but the key keeps its first position.
        names = categories.mapNotNull { category -> category.categoryId.toLongOrNull()?.let { it to category.categoryName } }.toMap()
        serverOrder = names.keys.toList()
        // Saved ids the provider no longer lists are dropped, so a whitelist made only of stale
        // ids counts as empty and shows everything.
        val whitelist = AppPrefs.csvToCategoryIds(whitelistFlow().first()).filter { it in names }
        // Shown categories first in their saved order, then the hidden ones in the provider's order.
        val order = if (whitelist.isEmpty()) serverOrder else whitelist + serverOrder.filterNot { it in whitelist }
        // With server order [1,2,3] and whitelist [3,1], the order is [3,1,2] and only 2 is marked
        // hidden. An empty whitelist shows every row in server order.
        adapter.submit(order.map { row(it, whitelist.isEmpty() || it in whitelist) })
        // Posting waits for layout, so the first row's view exists before it takes focus.
        b.rv.post { b.rv.getChildAt(0)?.requestFocus() }
    }

    /**
     * An unknown id gives a blank name; hidden rows get the localized hidden suffix after a dash.
     */
    private fun row(id: Long, shown: Boolean): ManageRow {
        val name = names[id].orEmpty()
        return ManageRow(id, if (shown) name else "$name — ${uiText(R.string.runtime_hidden_d4c2792a)}", shown)
    }

    private fun toggle(position: Int) {
        // The focused row is the one OK was pressed on; a touched row takes no focus and gives its position.
        val index = b.rv.focusedChild?.let { b.rv.getChildAdapterPosition(it) }?.takeIf { it >= 0 } ?: position
        val rows = adapter.currentRows().toMutableList()
        // An index out of range ends the call with nothing changed or saved.
        val current = rows.getOrNull(index) ?: return
        // The row keeps its place; only its shown flag and title change.
        rows[index] = row(current.id, !current.shown)
        adapter.submit(rows)
        // Focus is put back after the list redraws, since submitting rows can rebind the focused
        // view.
        b.rv.post { b.rv.findViewHolderForAdapterPosition(index)?.itemView?.requestFocus() }
        save()
    }

    /**
     * Channel or page up passes -1 to adapter.moveFocused, and channel or page down passes 1; any
     * other key goes to the default handling.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        val delta = when (keyCode) {
            KeyEvent.KEYCODE_CHANNEL_UP, KeyEvent.KEYCODE_PAGE_UP -> -1
            KeyEvent.KEYCODE_CHANNEL_DOWN, KeyEvent.KEYCODE_PAGE_DOWN -> 1
            else -> return super.onKeyDown(keyCode, event)
        }
        adapter.moveFocused(delta)
        // The new order is saved right away, and returning true consumes the key.
        save()
        return true
    }

    private fun save() {
        val rows = adapter.currentRows()
        // Everything shown in server order is the default and saves "". For example, rows [1,2,3]
        // all shown with serverOrder [1,2,3] give "", while rows [2,1,3] all shown give "2,1,3" to
        // keep the order.
        val csv = if (rows.all { it.shown } && rows.map { it.id } == serverOrder) {
            ""
        } else {
            rows.filter { it.shown }.joinToString(",") { it.id.toString() }
        }
        // Inside launch, this is the coroutine scope, so the activity is captured first.
        val ctx = this
        // Each change launches its own write, so quick successive changes each write in turn.
        lifecycleScope.launch {
            when (type) {
                CatalogType.LIVE -> AppPrefs.setTvCategoryWhitelist(ctx, csv)
                CatalogType.MOVIE -> AppPrefs.setMovieCategoryWhitelist(ctx, csv)
                CatalogType.SERIES -> AppPrefs.setSeriesCategoryWhitelist(ctx, csv)
            }
        }
    }
}
