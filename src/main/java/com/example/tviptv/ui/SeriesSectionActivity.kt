/*
 * Shows a TV screen for browsing series: a poster grid, a hero panel for the focused poster, and a
 * category menu on the left that only the provider-default kind uses. onCreate reads the kind
 * extra and picks one source: library lists, provider title matches, category tiles, one provider
 * category, provider categories with the menu, or a cloud rail. It passes that source to the grid
 * through start for paged flows or startSnapshot for fixed lists, and both cancel the previous
 * dataJob first so only one source feeds the adapter. Focusing a poster calls updateHero, which
 * can resolve cloud metadata once per key; the results wait in deferredHeroMetadata until onStop
 * writes them to the local database. Taps send category tiles to this activity again, cloud items
 * to a provider variant picker, and provider items to EpisodesActivity after a content-lock check.
 */
package com.example.tviptv.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import androidx.paging.PagingData
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import coil.load
import com.example.tviptv.AppPrefs
import com.example.tviptv.R
import com.example.tviptv.ServiceLocator
import com.example.tviptv.catalog.CatalogRepository
import com.example.tviptv.catalog.SortMode
import com.example.tviptv.cloud.CloudMediaResolveRequest
import com.example.tviptv.cloud.CloudMediaResolveResponse
import com.example.tviptv.cloud.CloudRailRepository
import com.example.tviptv.cloud.IptvCloudClient
import com.example.tviptv.cloud.IptvCloudConfig
import com.example.tviptv.databinding.ActivityMoviesSectionBinding
import com.example.tviptv.db.CatalogType
import com.example.tviptv.library.LibraryItem
import com.example.tviptv.library.LibraryStore
import com.example.tviptv.localization.uiText
import com.example.tviptv.profiles.ContentLockStore
import com.example.tviptv.ui.screens.CategoryAdapter
import com.example.tviptv.ui.screens.LeftPaneItem
import com.example.tviptv.ui.screens.PosterAdapter
import com.example.tviptv.ui.screens.SectionLoadStateController
import com.example.tviptv.ui.util.DeltaToast
import com.example.tviptv.ui.util.RenameDialog
import com.example.tviptv.util.AutoScrollHelper
import com.example.tviptv.util.DisplayTextUtil
import com.example.tviptv.util.MediaTitleNormalizer
import com.example.tviptv.util.RenameStore
import com.example.tviptv.util.TvFocusMemory
import com.example.tviptv.util.WatchStateStore
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * All mutable state below is read and written from lifecycleScope coroutines and view callbacks,
 * which run on the main thread.
 */
class SeriesSectionActivity : ResponsiveTvActivity() {

    private lateinit var binding: ActivityMoviesSectionBinding

    /**
     * The one coroutine currently submitting data to posterAdapter; start and startSnapshot cancel
     * it before replacing it, so an older source cannot overwrite a newer one.
     */
    private var dataJob: Job? = null
    /**
     * Mirrors the last showMenu call; focusFirstPosterSoon checks it so a delayed poster focus
     * never pulls focus out of an open menu.
     */
    private var menuVisible: Boolean = false

    /**
     * Copy of the kind extra, set in onCreate before any loading starts; isCloudCatalogBrowseKind,
     * focusScope and the focus-memory callback all read it.
     */
    private var currentKind: String = ""

    /**
     * Key of the item the hero panel shows. It is reset to null on every data submission, and a
     * finished resolve paints the hero only if this still equals its item's key.
     */
    private var currentHeroKey: String? = null

    /**
     * Keys with a resolve request in flight; each is removed in the finally block of that request.
     */
    private val heroResolving = mutableSetOf<String>()
    /**
     * Keys that have ever started a resolve. The set is never cleared, so each key is resolved at
     * most once per activity instance; recreate starts with an empty set.
     */
    private val heroResolvedOnce = mutableSetOf<String>()

    /**
     * Category tiles are opened with FLAG_ACTIVITY_SINGLE_TOP, so when this activity is already on
     * top the new request arrives here. setIntent must come before recreate so the new onCreate
     * reads the new extras.
     */
    override fun onNewIntent(intent: android.content.Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        recreate()
    }

    /**
     * Extra keys and kind values read by onCreate. A missing or unknown kind falls to the else
     * branch, which pages all series sorted by recent.
     */
    companion object {
        const val EXTRA_TITLE = "title"
        const val EXTRA_KIND = "kind"
        const val EXTRA_CATEGORY_ID = "category_id"
        const val EXTRA_MATCH_TITLE = "matchTitle"
        const val EXTRA_MATCH_YEAR = "matchYear"
        const val EXTRA_RAIL_KEY = "railKey"
        const val EXTRA_LOCAL_LIST = "extra_local_list"

        const val KIND_LOCAL_LIST = "local_list"

        /**
         * These five kinds map to fixed rail names in onCreate; KIND_TMDB_POPULAR and any
         * unmatched value give "popular".
         */
        const val KIND_TMDB_POPULAR = "tmdb_popular"
        const val KIND_TMDB_TOP_RATED = "tmdb_top_rated"
        const val KIND_TMDB_AIRING_TODAY = "tmdb_airing_today"
        const val KIND_TMDB_ON_THE_AIR = "tmdb_on_the_air"
        const val KIND_TMDB_TRENDING = "tmdb_trending"

        /**
         * Takes its rail name from EXTRA_RAIL_KEY, and a missing or blank key becomes "popular".
         */
        const val KIND_CLOUD_RAIL = "cloud_rail"

        /**
         * Provider kinds: the category tiles grid, one category by EXTRA_CATEGORY_ID, title
         * matches by EXTRA_MATCH_TITLE and EXTRA_MATCH_YEAR, and the default view with the
         * category menu.
         */
        const val KIND_PROVIDER_CATEGORIES_GRID = "provider_categories_grid"
        const val KIND_PROVIDER_CATEGORY = "provider_category"
        const val KIND_PROVIDER_MATCHES = "provider_matches"
        const val KIND_PROVIDER_DEFAULT = "provider_default"
    }

    /**
     * Callbacks are passed by position: click, long click, hero update on focus, then a save of
     * the focused key and position into TvFocusMemory under focusScope(), which
     * focusFirstPosterSoon reads back. The later lambda centers the focused poster.
     */
    private val posterAdapter = PosterAdapter(
        { onPosterClick(it) },
        { onPosterLongClick(it) },
        { updateHero(it) },
        { item, pos ->
            TvFocusMemory.save(this, focusScope(), currentKind, item.key, pos)
        },
        false,
        { view, _ -> centerFocusedPoster(view) },
        4,
        { false }
    )

    /**
     * Posted so it runs after layout, when the poster's top is known. dy is the poster center
     * minus half the grid height; with a grid 600 high and a poster at top 400 and height 200, dy
     * is 500 - 300 = 200 and the grid scrolls down 200. Offsets of 10 px or less cause no scroll.
     */
    private fun centerFocusedPoster(view: View) {
        binding.rv.post {
            val targetCenter = binding.rv.height / 2
            val viewCenter = view.top + view.height / 2
            val dy = viewCenter - targetCenter
            if (kotlin.math.abs(dy) > 10) {
                binding.rv.smoothScrollBy(0, dy)
            }
        }
    }

    /**
     * Sets up views synchronously, then loads data in a coroutine that waits for stored
     * credentials. Without credentials the coroutine returns and the loading state stays on
     * screen.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMoviesSectionBinding.inflate(layoutInflater)
        setContentView(binding.root)

        binding.tvBrowserLabel.text = uiText(this, R.string.runtime_series_40c20d94)
        binding.tvTopHint.text = uiText(this, R.string.runtime_ok_seasons_long_ok_details_d9583537)

        binding.rv.adapter = posterAdapter

        // Attached before any data is submitted, so loading shows until the first submission; its
        // error state is driven by the handler from createExceptionHandler.
        val loadStateController = SectionLoadStateController(binding)
        loadStateController.attach(posterAdapter)
        loadStateController.showLoading()

        // Four columns; centerFocusedPoster scrolls vertically only, matching this vertical grid.
        binding.rv.layoutManager = GridLayoutManager(this, 4)
        binding.rv.setHasFixedSize(true)
        binding.rvMenu.layoutManager = LinearLayoutManager(this)
        binding.rvMenu.setHasFixedSize(true)
        binding.rvMenu.itemAnimator = null
        binding.rvMenu.setItemViewCacheSize(32)
        // The menu list itself takes focus only when no row does; focusMenuSoon falls back to
        // focusing the list when no row can be focused.
        binding.rvMenu.descendantFocusability = android.view.ViewGroup.FOCUS_AFTER_DESCENDANTS

        // A missing or blank title falls back to the localized series label. This value is also
        // the default match title and the header for most kinds.
        val title = intent.getStringExtra(EXTRA_TITLE)?.takeIf { it.isNotBlank() } ?: uiText(this, R.string.runtime_series_label)
        val kind = intent.getStringExtra(EXTRA_KIND).orEmpty()

        currentKind = kind

        binding.tvHeader.text = title
        binding.tvSectionTitle.text = title

        // The menu starts hidden; only KIND_PROVIDER_DEFAULT shows it later, from
        // loadProviderDefault.
        setupContentNavigation()
        showMenu(show = false)

        // The callback disables itself and then dispatches back again, so the next handler in the
        // dispatcher runs. It stays disabled afterwards.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                isEnabled = false
                onBackPressedDispatcher.onBackPressed()
            }
        })

        // Only the loading coroutine below carries this handler. The background work it starts
        // uses lifecycleScope.launch directly, so it does not inherit the handler.
        val exceptionHandler = createExceptionHandler(loadStateController)

        lifecycleScope.launch(exceptionHandler) {
            val creds = AppPrefs.credsFlow(this@SeriesSectionActivity).first() ?: return@launch
            val repo = ServiceLocator.getCatalogRepository(this@SeriesSectionActivity, creds)
            when (kind) {
                // The kinds that hide rvMenu (GONE) make the left and back branches in
                // setupContentNavigation return false, so those keys keep their normal behaviour.
                KIND_LOCAL_LIST -> {
                    binding.rvMenu.visibility = View.GONE
                    showMenu(show = false)
                    val localKind = intent.getStringExtra(EXTRA_LOCAL_LIST).orEmpty()
                    loadLocalList(localKind, title)
                }

                KIND_PROVIDER_MATCHES -> {
                    binding.rvMenu.visibility = View.GONE
                    showMenu(show = false)
                    val matchTitle = intent.getStringExtra(EXTRA_MATCH_TITLE)?.takeIf { it.isNotBlank() } ?: title
                    // A missing year arrives as 0 and is passed on unchanged.
                    val matchYear = intent.getIntExtra(EXTRA_MATCH_YEAR, 0)
                    binding.tvHeader.text = matchTitle
                    binding.tvSectionTitle.text = uiText(this@SeriesSectionActivity, R.string.runtime_available_from_provider_b287fede)
                    // Up to 120 matches. The empty result is still submitted, which clears the
                    // grid before the toast appears.
                    val items = repo.findSeriesMatchesSmart(title = matchTitle, year = matchYear, limit = 120)
                    startSnapshot(items)
                    if (items.isEmpty()) {
                        DeltaToast.show(this@SeriesSectionActivity, uiText(this@SeriesSectionActivity, R.string.runtime_this_title_is_not_available_from_the_e1eb3ca3, matchTitle), longDuration = true)
                    }
                }

                KIND_PROVIDER_CATEGORIES_GRID -> {
                    binding.rvMenu.visibility = View.GONE
                    showMenu(show = false)
                    binding.tvHeader.text = title
                    binding.tvSectionTitle.text = uiText(this@SeriesSectionActivity, R.string.runtime_all_6a720856)
                    // Up to 100 category tiles are shown as posters. onPosterClick treats items
                    // whose key starts with CATEGORY_SERIES: as tiles and opens them in a new
                    // instance of this screen.
                    val groups = repo.categoryTiles(CatalogType.SERIES, limit = 100)
                    startSnapshot(groups)
                }

                KIND_PROVIDER_CATEGORY -> {
                    binding.rvMenu.visibility = View.GONE
                    showMenu(show = false)
                    // A missing or non-positive id falls back to all series instead of one
                    // category.
                    val categoryId = intent.getLongExtra(EXTRA_CATEGORY_ID, 0L)
                    if (categoryId <= 0L) {
                        start(repo.seriesAllPager("", sort = SortMode.RECENT))
                    } else {
                        binding.tvHeader.text = title
                        binding.tvSectionTitle.text = title

                        // The category is marked used and its local pager starts right away.
                        // refreshCategoryInBackground then refreshes the category in a separate
                        // coroutine and reloads the adapter, so slow network work does not hold
                        // back the first page.
                        repo.markCategoryUsed(CatalogType.SERIES, categoryId)
                        start(repo.seriesPager(categoryId, "", sort = SortMode.RECENT))
                        lifecycleScope.launch { refreshCategoryInBackground(repo, categoryId) }
                    }
                }

                KIND_PROVIDER_DEFAULT -> {
                    // The only kind that keeps the menu. Categories are ensured before
                    // loadProviderDefault lists them.
                    binding.rvMenu.visibility = View.VISIBLE
                    repo.ensureCategoriesLoaded(CatalogType.SERIES)
                    loadProviderDefault(repo)
                }

                KIND_TMDB_POPULAR, KIND_TMDB_TOP_RATED, KIND_TMDB_AIRING_TODAY, KIND_TMDB_ON_THE_AIR, KIND_TMDB_TRENDING, KIND_CLOUD_RAIL -> {
                    binding.rvMenu.visibility = View.GONE
                    showMenu(show = false)
                    val rail = when (kind) {
                        KIND_TMDB_TOP_RATED -> "top_rated"
                        KIND_TMDB_AIRING_TODAY -> "airing_today"
                        KIND_TMDB_ON_THE_AIR -> "on_the_air"
                        KIND_TMDB_TRENDING -> "trending"
                        KIND_CLOUD_RAIL -> intent.getStringExtra(EXTRA_RAIL_KEY).orEmpty().ifBlank { "popular" }
                        else -> "popular"
                    }
                    binding.tvHeader.text = title
                    binding.tvSectionTitle.text = CloudRailRepository.railTitle(this@SeriesSectionActivity, "series", rail)

                    // Three cases: local rail rows exist, so show them; no rows and backfill is
                    // complete, so show an empty grid; otherwise fetch the rail from the cloud. In
                    // that fetch, cancellation ends this coroutine and any other error gives an
                    // empty list.
                    val backfillComplete = repo.isProviderBackfillComplete()
                    val localItems = repo.cloudSeriesRailItems(rail, limit = 200)
                    if (localItems.isNotEmpty()) {
                        startSnapshot(localItems)
                    } else if (backfillComplete) {
                        startSnapshot(emptyList())
                    } else {
                        val fallbackItems = try {
                            CloudRailRepository.seriesRail(this@SeriesSectionActivity, rail, limit = 200)
                        } catch (e: CancellationException) {
                            return@launch
                        } catch (_: Throwable) {
                            emptyList()
                        }
                        startSnapshot(fallbackItems)
                    }

                    // The same no-rows, backfill-incomplete case also starts launchRailFallback in
                    // its own coroutine. It replaces the grid only when its fetch returns items.
                    if (localItems.isEmpty() && !backfillComplete) {
                        lifecycleScope.launch { launchRailFallback(repo, rail) }
                    }
                }

                else -> {
                    // Unknown kinds, including the empty string from a missing extra, page all
                    // series sorted by recent.
                    binding.rvMenu.visibility = View.GONE
                    start(repo.seriesAllPager("", sort = SortMode.RECENT))
                    showMenu(show = false)
                }
            }
        }
    }

    /**
     * Shows the exception's message or a localized fallback. Retry recreates the activity, which
     * runs onCreate and the whole load again.
     */
    private fun createExceptionHandler(loadStateController: SectionLoadStateController) = CoroutineExceptionHandler { _, throwable ->
        // A failed load shows its error; retry loads the section again.
        loadStateController.showError(throwable.message ?: uiText(this, R.string.runtime_this_section_could_not_be_loaded)) { recreate() }
    }

    /**
     * Builds the left menu from a built-in "all" entry plus every category whose id parses to a
     * positive Long. For example, ids "12", "abc" and "0" keep only 12. It then starts the first
     * selection.
     */
    private suspend fun loadProviderDefault(repo: CatalogRepository) {
        val categories = repo.listCategories(CatalogType.SERIES)

        val leftItems = buildList {
            add(LeftPaneItem("all", uiText(this@SeriesSectionActivity, R.string.runtime_all_series), LeftPaneItem.Kind.BUILTIN))
            addAll(
                categories.mapNotNull { category ->
                    val categoryId = category.categoryId.toLongOrNull()
                    if (categoryId == null || categoryId <= 0L) null else LeftPaneItem(categoryId.toString(), category.categoryName, LeftPaneItem.Kind.CATEGORY)
                }
            )
        }

        // Each menu tap launches its own coroutine. Every path starts a new source, and that
        // cancels the one a previous tap started.
        val leftAdapter = CategoryAdapter({ sel -> lifecycleScope.launch { selectSeriesMenuItem(sel, repo) } })
        binding.rvMenu.adapter = leftAdapter
        leftAdapter.submit(leftItems)
        showMenu(show = true, focusMenu = true)

        val lastSeriesCat = AppPrefs.lastSeriesCategoryFlow(this@SeriesSectionActivity).first().trim()
        val localSeriesCount = repo.countLocalMedia(CatalogType.SERIES)
        // fastMode means no series are stored locally yet.
        val fastMode = localSeriesCount <= 0

        // The remembered category wins; otherwise an empty local catalog starts on the first real category.
        val firstCategory = leftItems.firstOrNull { it.kind == LeftPaneItem.Kind.CATEGORY }
        // A remembered category that still appears in the menu wins. Otherwise fastMode picks the
        // first real category and normal mode picks the first entry, which is "all". In fastMode
        // with no categories nothing is started and the method returns.
        val startSel = leftItems.firstOrNull { it.id == lastSeriesCat }
            ?: (if (fastMode) firstCategory else leftItems.firstOrNull())
            ?: return

        // The "all" entry starts the all-series pager without marking a category used or
        // refreshing in the background.
        if (startSel.id == "all") {
            binding.tvSectionTitle.text = startSel.title
            start(repo.seriesAllPager("", sort = SortMode.RECENT))
            return
        }

        val categoryId = startSel.id.toLongOrNull() ?: 0L
        if (categoryId <= 0L) return

        binding.tvSectionTitle.text = startSel.title
        repo.markCategoryUsed(CatalogType.SERIES, categoryId)
        start(repo.seriesPager(categoryId, "", sort = SortMode.RECENT))
        lifecycleScope.launch { refreshCategoryInBackground(repo, categoryId) }
    }

    // Refreshes the opened category in the background.
    private suspend fun refreshCategoryInBackground(catalog: CatalogRepository, categoryId: Long) {
        // The toast appears only when the category has no local rows yet. ensureCategoryFresh must
        // finish before refresh so that the pager queries the updated rows.
        try {
            if (catalog.categoryLocalCount(CatalogType.SERIES, categoryId) <= 0) {
                DeltaToast.show(this, uiText(R.string.runtime_loading_this_category_4fe031a6), false)
            }

            catalog.ensureCategoryFresh(CatalogType.SERIES, categoryId)
            posterAdapter.refresh()
        } catch (_: Throwable) {
            // Failures are ignored; the current page stays as it is.
        }
    }

    /**
     * Choosing "all" does not change the remembered category, so the next visit still opens the
     * last category chosen. Ids that do not parse as Long are ignored and leave the menu open.
     */
    private suspend fun selectSeriesMenuItem(
        item: LeftPaneItem,
        catalog: CatalogRepository,
    ) {
        if (item.id == "all") {
            binding.tvSectionTitle.text = item.title
            start(catalog.seriesAllPager(query = "", sort = SortMode.RECENT))
            showMenu(false)
            return
        }
        val categoryId = item.id.toLongOrNull() ?: return
        // Saved before loading, so the next loadProviderDefault opens this category.
        AppPrefs.setLastSeriesCategory(this, item.id)
        binding.tvSectionTitle.text = item.title
        catalog.markCategoryUsed(CatalogType.SERIES, categoryId)
        start(catalog.seriesPager(categoryId = categoryId, query = "", sort = SortMode.RECENT))
        lifecycleScope.launch { refreshCategoryInBackground(catalog, categoryId) }
        showMenu(false)
    }

    /**
     * Takes one snapshot of the library filtered to series; later library changes do not update
     * this grid. "watched" merges recent and favorites, dedupes by key keeping the first copy,
     * then keeps watched ones. For example, recent [A, B] and favorites [B, C] give A, B, C before
     * the filter. Any other localKind gives an empty grid.
     */
    private suspend fun loadLocalList(localKind: String, title: String) {
        val favs = LibraryStore.favoritesFlow(this).first().filter { it.type == com.example.tviptv.library.ContentType.SERIES }
        val recent = LibraryStore.recentFlow(this).first().filter { it.type == com.example.tviptv.library.ContentType.SERIES }

        val items = when (localKind) {
            "favorites" -> favs
            "recent" -> recent
            "watched" -> (recent + favs).distinctBy { it.key }.filter { WatchStateStore.isWatched(this, it) }
            else -> emptyList()
        }

        binding.tvSectionTitle.text = title
        startSnapshot(items)
    }

    /**
     * Any failure, including cancellation, returns silently. An empty result also leaves the
     * current grid as it is.
     */
    private suspend fun launchRailFallback(repo: CatalogRepository, rail: String) {
        val fallbackItems = runCatching {
            CloudRailRepository.seriesRail(this, rail, limit = 200)
        }.getOrElse {
            return
        }
        if (fallbackItems.isNotEmpty()) {
            startSnapshot(fallbackItems)
        }
    }

    /**
     * Year 0 or below and rating 0 or below are left out, and the series label is always last. For
     * example, year 2019 and rating 7.46 give "2019 • ★ 7.5 • " plus the label. Locale.US keeps
     * the decimal point a dot.
     */
    private fun heroMetaLine(year: Int?, rating: Double?): String {
        val parts = mutableListOf<String>()
        (year?.takeIf { it > 0 })?.let { parts.add(it.toString()) }
        (rating?.takeIf { it > 0.0 })?.let { parts.add("★ ${String.format(java.util.Locale.US, "%.1f", it)}") }
        parts.add(uiText(this, R.string.runtime_series_label))
        return parts.joinToString(" • ")
    }

    /**
     * Trims, drops blanks, removes duplicates and keeps at most five genres. For example, ["
     * Drama", "Drama", "", "Crime"] becomes "Drama • Crime". An empty result hides the view.
     */
    private fun applyHeroGenres(genres: List<String>) {
        val pretty = genres
            .map { genre -> genre.trim() }
            .filter { genre -> genre.isNotBlank() }
            .distinct()
            .take(5)
            .joinToString(" • ")

        binding.tvHeroGenre.text = pretty
        binding.tvHeroGenre.visibility = if (pretty.isNotBlank()) View.VISIBLE else View.GONE
    }

    /**
     * Called after every overview text change so scrolling restarts for the new text.
     */
    private fun refreshHeroOverviewAutoScroll() {
        AutoScrollHelper.start(binding.svHeroOverview)
    }

    private fun setupContentNavigation() {
        // Only key-down events are handled; key-up always returns false.
        binding.rv.setOnKeyListener { _, keyCode, event ->
            if (event.action != KeyEvent.ACTION_DOWN) return@setOnKeyListener false

            when (keyCode) {
                KeyEvent.KEYCODE_DPAD_LEFT -> {
                    // Opens the menu only when the focused poster is at adapter position 0 or has
                    // no position (-1), and rvMenu is visible. Any later position lets left move
                    // focus inside the grid.
                    val focused = currentFocus ?: return@setOnKeyListener false
                    val holder = binding.rv.findContainingViewHolder(focused)
                    if (holder == null || holder.bindingAdapterPosition > 0 || binding.rvMenu.visibility != View.VISIBLE) {
                        false
                    } else {
                        showMenu(show = true, focusMenu = true)
                        true
                    }
                }

                // While rvMenu is visible, back reopens and focuses the menu and consumes the key,
                // instead of reaching the back callback.
                KeyEvent.KEYCODE_BACK -> {
                    if (binding.rvMenu.visibility != View.VISIBLE) {
                        false
                    } else {
                        showMenu(show = true, focusMenu = true)
                        true
                    }
                }

                else -> false
            }
        }
    }

    /**
     * Deferred metadata is written when the screen stops, not each time it is resolved.
     */
    override fun onStop() {
        super.onStop()
        flushDeferredHeroMetadata()
    }

    /**
     * Keyed by local id, so a later resolve for the same id replaces the earlier one before the
     * flush.
     */
    private fun deferResolvedHeroMetadata(localId: Long, meta: CloudMediaResolveResponse) {
        deferredHeroMetadata[localId] = meta
    }

    private val deferredHeroMetadata = mutableMapOf<Long, CloudMediaResolveResponse>()

    /**
     * The map is copied and cleared first, so anything deferred during the writes waits for the
     * next flush. Each write has its own runCatching, so one failure does not stop the rest. The
     * work runs in lifecycleScope, so a destroy cancels any writes that remain.
     */
    private fun flushDeferredHeroMetadata() {
        val snapshot = deferredHeroMetadata.toMap()
        if (snapshot.isEmpty()) return
        deferredHeroMetadata.clear()

        lifecycleScope.launch {
            val creds = AppPrefs.credsFlow(this@SeriesSectionActivity).first() ?: return@launch
            val repo = ServiceLocator.getCatalogRepository(this@SeriesSectionActivity, creds)
            snapshot.forEach { (localId, resolved) -> runCatching { repo.applyResolvedDetailsToLocalDb(com.example.tviptv.library.ContentType.SERIES, localId, resolved) } }
        }
    }

    /**
     * Always resets the top hint text. Focus is moved only when showing with focusMenu set.
     */
    private fun showMenu(show: Boolean, focusMenu: Boolean = false) {
        menuVisible = show
        binding.menuContainer.visibility = if (show) View.VISIBLE else View.GONE
        if (show && focusMenu) focusMenuSoon()
        binding.tvTopHint.text = uiText(this, R.string.runtime_ok_seasons_long_ok_details_d9583537)
    }

    /**
     * Posted so the rows exist. The target is the focused menu row if focus is already inside the
     * menu, otherwise the first visible row, otherwise 0. If the adapter cannot focus that row,
     * the list itself is focused.
     */
    private fun focusMenuSoon() {
        binding.rvMenu.post {
            val anchor = (binding.rvMenu.layoutManager as? LinearLayoutManager)?.findFirstVisibleItemPosition()
                ?.takeIf { it != RecyclerView.NO_POSITION }
                ?: 0

            val focused = currentFocus

            val focusedPos = focused
                ?.takeIf { it !== binding.rvMenu }
                ?.takeIf { isDescendantOf(binding.rvMenu, it) }
                ?.let { binding.rvMenu.getChildAdapterPosition(it) }
                ?.takeIf { it != RecyclerView.NO_POSITION }

            val target = focusedPos ?: anchor

            val categoryAdapter = binding.rvMenu.adapter as? CategoryAdapter
            if (categoryAdapter != null) {
                if (!categoryAdapter.requestFocusAt(binding.rvMenu, target)) {
                    binding.rvMenu.requestFocus()
                }
            } else {
                binding.rvMenu.requestFocus()
            }
        }
    }

    /**
     * Walks up the parent chain. A null child returns false, and the parent itself counts as its
     * own descendant.
     */
    private fun isDescendantOf(parent: View, child: View?): Boolean {
        var cur: View? = child
        while (cur != null) {
            if (cur === parent) return true
            cur = cur.parent as? View
        }
        return false
    }

    /**
     * Runs 180 ms later, after submitData has had time to lay out posters. It does nothing if the
     * menu is shown or focus is already in the menu or the grid. Otherwise it restores the poster
     * saved for focusScope() and falls back to focusing the grid.
     */
    private fun focusFirstPosterSoon() {
        binding.rv.postDelayed(
            {
                if (menuVisible && binding.menuContainer.visibility == View.VISIBLE) return@postDelayed

                val focused = currentFocus
                if (focused === binding.rvMenu || isDescendantOf(binding.rvMenu, focused)) return@postDelayed
                if (focused === binding.rv || isDescendantOf(binding.rv, focused)) return@postDelayed

                val snapshot = TvFocusMemory.read(this, focusScope())
                if (!posterAdapter.requestFocus(binding.rv, snapshot.itemKey, snapshot.position)) {
                    binding.rv.requestFocus()
                }
            },
            180,
        )
    }

    /**
     * For paged sources. Cancelling the previous job first stops its collectLatest from submitting
     * stale data.
     */
    private fun start(flow: Flow<PagingData<LibraryItem>>) {
        dataJob?.cancel()
        dataJob = lifecycleScope.launch {
            // Only the most recent page data is submitted; a newer emission cancels the previous one.
            flow.collectLatest { pagingData ->
                currentHeroKey = null

                posterAdapter.submitData(pagingData)

                focusFirstPosterSoon()
            }
        }
    }

    /**
     * For fixed lists, wrapped as one static PagingData. An empty list still replaces whatever the
     * grid showed.
     */
    private fun startSnapshot(items: List<LibraryItem>) {
        dataJob?.cancel()
        dataJob = lifecycleScope.launch {
            currentHeroKey = null

            posterAdapter.submitData(PagingData.from(items))

            focusFirstPosterSoon()
        }
    }

    /**
     * currentHeroKey is set first so that a resolve returning later can tell whether the hero
     * still shows this item. Genres are cleared because only a resolve supplies them.
     */
    private fun updateHero(item: LibraryItem) {
        currentHeroKey = item.key
        val displayTitle = RenameStore.displayTitle(this, item)
        binding.tvHeroTitle.text = displayTitle
        binding.tvHeroMeta.text = heroMetaLine(item.year, item.rating)
        applyHeroGenres(emptyList())

        binding.tvHeroOverview.text = item.overview?.takeIf { it.isNotBlank() }
            ?: uiText(this, R.string.runtime_open_series_to_browse_seasons_episodes)

        // Shows the item's own poster; resolveHeroFromTmdbProxy replaces it only when this URL is
        // null or blank.
        binding.ivHeroPoster.load(item.posterUrl)

        binding.tvHeroFooter.text = uiText(this, R.string.runtime_ok_to_open_seasons_long_ok_for_60f03490)

        refreshHeroOverviewAutoScroll()

        resolveHeroFromTmdbProxy(item)
    }

    /**
     * Skipped when cloud config is disabled, when the item already carries metadataUpdatedAt, or
     * when its key has resolved before. The key is recorded before the request, so a failed
     * request is not retried in this instance.
     */
    private fun resolveHeroFromTmdbProxy(item: LibraryItem) {
        if (!IptvCloudConfig.ENABLED) return
        if (item.metadataUpdatedAt != null) return
        if (heroResolvedOnce.contains(item.key)) return
        heroResolvedOnce.add(item.key)

        if (!heroResolving.add(item.key)) return

        lifecycleScope.launch {
            try {
                // The title hint is the normalized clean title, or the display title when cleaning
                // leaves it blank. The item's year wins over one parsed from the title.
                val normalized = MediaTitleNormalizer.parse(RenameStore.displayTitle(this@SeriesSectionActivity, item))
                val hintTitle = normalized.cleanTitle.ifBlank { RenameStore.displayTitle(this@SeriesSectionActivity, item) }
                val api = IptvCloudClient.api(this@SeriesSectionActivity)
                val resolved = api.resolveMedia(
                    appKey = IptvCloudConfig.APP_KEY,
                    body = CloudMediaResolveRequest(
                        title = hintTitle,
                        type = "series",
                        year = item.year ?: normalized.year,
                        tmdbId = item.tmdbId?.toLong(),
                        refreshTmdb = false,
                        aiEnrich = false
                    )
                )

                // A response counts only if it has a TMDB id, an overview or a poster. It is
                // painted only if the hero still shows this item.
                val hasData = resolved.tmdbId != null || !resolved.overview.isNullOrBlank() || !resolved.poster.isNullOrBlank()
                if (currentHeroKey == item.key && hasData) {
                    // Title preference is tmdbTitle, then title, then the display title, with each
                    // trimmed and blank values skipped.
                    val titleText = resolved.tmdbTitle?.trim().orEmpty().ifBlank {
                        resolved.title?.trim().orEmpty()
                    }.ifBlank { RenameStore.displayTitle(this@SeriesSectionActivity, item) }
                    val year = resolved.year ?: item.year
                    val rating = resolved.rating ?: item.rating
                    // Resolved year and rating win over the item's, and the item's values fill in
                    // whatever the response lacks.
                    binding.tvHeroTitle.text = DisplayTextUtil.titleWithYear(titleText, year)
                    binding.tvHeroMeta.text = heroMetaLine(year, rating)

                    applyHeroGenres(resolved.genres)

                    resolved.overview?.trim().orEmpty().takeIf { it.isNotBlank() }?.let {
                        binding.tvHeroOverview.text = it
                        refreshHeroOverviewAutoScroll()
                    }

                    val poster = resolved.poster?.trim().orEmpty()
                    if (item.posterUrl.isNullOrBlank() && poster.isNotBlank()) {
                        binding.ivHeroPoster.load(poster)
                    }
                }

                // Deferred even when the hero has moved on or the response has no useful data, so
                // onStop still writes it for this local id.
                deferResolvedHeroMetadata(item.id, resolved)
            } catch (_: Throwable) {
            } finally {
                // Always runs, so a failed or cancelled request does not leave the key marked as
                // in flight.
                heroResolving.remove(item.key)
            }
        }
    }

    /**
     * True for the six rail kinds. Their posters open the variant picker even when
     * CloudRailRepository.isCloudItem says the item is not a cloud item.
     */
    private fun isCloudCatalogBrowseKind(): Boolean =
        currentKind == KIND_CLOUD_RAIL ||
            currentKind == KIND_TMDB_POPULAR ||
            currentKind == KIND_TMDB_TOP_RATED ||
            currentKind == KIND_TMDB_TRENDING ||
            currentKind == KIND_TMDB_AIRING_TODAY ||
            currentKind == KIND_TMDB_ON_THE_AIR

    private fun onPosterClick(item: LibraryItem) {
        // Category tiles carry the category id in item.id. SINGLE_TOP sends the request to
        // onNewIntent when this screen is on top, and that recreates it with the tile's extras.
        if (item.key.startsWith("CATEGORY_SERIES:")) {
            val intent = android.content.Intent(this, SeriesSectionActivity::class.java)
                .putExtra(EXTRA_TITLE, RenameStore.displayTitle(this, item))
                .putExtra(EXTRA_KIND, KIND_PROVIDER_CATEGORY)
                .putExtra(EXTRA_CATEGORY_ID, item.id)
                .addFlags(android.content.Intent.FLAG_ACTIVITY_SINGLE_TOP)
            startActivity(intent)
            return
        }

        if (CloudRailRepository.isCloudItem(item)) {
            showProviderSeriesVariants(item)
            return
        }
        if (isCloudCatalogBrowseKind()) {
            showProviderSeriesVariants(item)
            return
        }
        openProviderSeries(item)
    }

    private fun openProviderSeries(item: LibraryItem, accessGranted: Boolean = false) {
        // The series opens only after ensureAccess returns true. A denied unlock does nothing. The
        // title stays locked, so the call after a granted unlock skips the check instead of asking again.
        if (!accessGranted && ContentLockStore.isLocked(this, item)) {
            lifecycleScope.launch {
                if (ContentLockStore.ensureAccess(this@SeriesSectionActivity, item)) {
                    openProviderSeries(item, accessGranted = true)
                }
            }
            return
        }
        // EpisodesActivity reads these three extras; the title is the renamed display title if one
        // is set.
        val episodesIntent = Intent(this, EpisodesActivity::class.java)
            .putExtra("extra_series_id", item.id)
            .putExtra("extra_series_title", RenameStore.displayTitle(this, item))
            .putExtra("extra_poster_url", item.posterUrl)
        startActivity(episodesIntent)
        // Adds the item to recents after the episodes screen starts, so the start never waits on
        // the library write.
        lifecycleScope.launch { LibraryStore.addRecent(this@SeriesSectionActivity, item) }
    }

    /**
     * Searches the provider for entries that match a cloud title. No match shows a toast;
     * otherwise the user picks a variant. Each variant opens through openProviderSeries, so locks
     * still apply. The negative button opens info for the original cloud item.
     */
    private fun showProviderSeriesVariants(item: LibraryItem) {
        lifecycleScope.launch {
            val creds = AppPrefs.credsFlow(this@SeriesSectionActivity).first() ?: return@launch
            val repo = ServiceLocator.getCatalogRepository(this@SeriesSectionActivity, creds)
            DeltaToast.show(this@SeriesSectionActivity, uiText(this@SeriesSectionActivity, R.string.runtime_searching_the_provider_b4472f10), false)
            val variants = repo.findSeriesVariantsForCloudTitleSmart(item)
            if (variants.isEmpty()) {
                DeltaToast.show(this@SeriesSectionActivity, uiText(this@SeriesSectionActivity, R.string.runtime_this_title_is_not_available_from_the_84c740ba), false)
                return@launch
            }
            val labels = variants.map { RenameStore.displayTitle(this@SeriesSectionActivity, it) }.toTypedArray()
            AlertDialog.Builder(this@SeriesSectionActivity)
                .setTitle(RenameStore.displayTitle(this@SeriesSectionActivity, item))
                .setItems(labels) { _, which ->
                    openProviderSeries(variants[which])
                }
                .setNegativeButton(uiText(this@SeriesSectionActivity, R.string.runtime_info_4b631f69)) { _, _ -> openInfo(item) }
                .show()
        }
    }

    /**
     * Year, rating and TMDB id are added only when non-null, so the details screen sees those
     * extras as absent instead of as zero.
     */
    private fun openInfo(item: LibraryItem) {
        val detailsIntent = Intent(this, DetailsActivity::class.java)
        detailsIntent.putExtra("extra_type", item.type.name)
        detailsIntent.putExtra("extra_id", item.id)
        detailsIntent.putExtra("extra_key", item.key)
        detailsIntent.putExtra("extra_title", RenameStore.displayTitle(this, item))
        detailsIntent.putExtra("extra_poster", item.posterUrl)
        detailsIntent.putExtra("extra_overview", item.overview)
        item.year?.let { detailsIntent.putExtra("extra_year", it) }
        item.rating?.let { detailsIntent.putExtra("extra_rating", it) }
        item.tmdbId?.let { detailsIntent.putExtra("extra_tmdb_id", it) }
        startActivity(detailsIntent)
    }

    /**
     * Cloud items go straight to info. Provider items get six actions whose order must match the
     * indices in the when below.
     */
    private fun onPosterLongClick(item: LibraryItem) {
        if (CloudRailRepository.isCloudItem(item)) {
            openInfo(item)
            return
        }
        val watchedActionLabel = uiText(
            this,
            if (WatchStateStore.isWatched(this, item)) R.string.runtime_mark_unwatched else R.string.runtime_mark_watched,
        )
        val lockActionLabel = uiText(
            this,
            if (ContentLockStore.isLocked(this, item)) R.string.runtime_unlock_content else R.string.runtime_lock_content,
        )

        val actions = arrayOf(
            uiText(this, R.string.runtime_open),
            uiText(this, R.string.runtime_info_4b631f69),
            uiText(this, R.string.runtime_rename_d3f4cb89),
            uiText(this, R.string.runtime_add_remove_favorite),
            watchedActionLabel,
            lockActionLabel,
        )

        AlertDialog.Builder(this)
            .setTitle(RenameStore.displayTitle(this, item))
            .setItems(actions) { _, which ->
                when (which) {
                    0 -> onPosterClick(item)
                    1 -> openInfo(item)
                    // After a rename the grid reloads. The hero is redrawn from the same item, and
                    // RenameStore supplies the new title.
                    2 -> {
                        RenameDialog.show(this, item) {
                            posterAdapter.refresh()
                            if (currentHeroKey == item.key) updateHero(item)
                        }
                    }
                    3 -> lifecycleScope.launch { LibraryStore.toggleFavorite(this@SeriesSectionActivity, item) }
                    // WatchStateStore.toggle returns the new state, so the toast reports the state
                    // after the change.
                    4 -> {
                        val nowWatched = WatchStateStore.toggle(this, item)
                        posterAdapter.refresh()
                        if (currentHeroKey == item.key) updateHero(item)
                        DeltaToast.show(this, if (nowWatched) uiText(this, R.string.runtime_marked_watched_9cbb86b8) else uiText(this, R.string.runtime_marked_unwatched_7ebde95d), false)
                    }
                    // The lock change runs in a coroutine. The grid is not refreshed, and the next
                    // openProviderSeries call reads the new lock state.
                    5 -> lifecycleScope.launch { ContentLockStore.toggle(this@SeriesSectionActivity, item) }
                }
            }
            .show()
    }

    /**
     * Builds one focus-memory key per section from kind, title, category id and rail joined by
     * "|", then hashed. For example, kind provider_category, title Drama, id 12 and no rail hash
     * "provider_category|Drama|12|". The category id is "0" when absent.
     */
    private fun focusScope(): String {
        val kind = currentKind
        val title = intent.getStringExtra(EXTRA_TITLE).orEmpty()
        val categoryId = intent.getLongExtra(EXTRA_CATEGORY_ID, 0L).toString()
        val rail = intent.getStringExtra(EXTRA_RAIL_KEY).orEmpty()
        return "series_section_" + listOf(kind, title, categoryId, rail).joinToString("|").hashCode()
    }
}
