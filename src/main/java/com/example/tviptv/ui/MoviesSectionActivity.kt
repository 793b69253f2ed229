/*
 * Shows a four-column movie poster grid whose source is chosen by the kind extra. The sources are
 * local favorites, recent or watched lists, provider matches for a title, provider category tiles,
 * TMDB or cloud rails, and the provider catalog with an optional left menu. Every source ends as
 * PagingData given to the one posterAdapter. start and showSnapshot cancel the previous dataJob
 * first, so only the latest source feeds the grid. The menu's selection lives in sortMode,
 * currentCategoryId, currentCategoryTitle and currentYear, so a new sort reapplies the open
 * category or year. Poster clicks open a category, offer provider variants for a cloud title, or
 * play after the content lock check.
 */
package com.example.tviptv.ui

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import androidx.paging.PagingData
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import coil.load
import com.example.tviptv.AppPrefs
import com.example.tviptv.R
import com.example.tviptv.ServiceLocator
import com.example.tviptv.catalog.CatalogRepository
import com.example.tviptv.catalog.SortMode
import com.example.tviptv.cloud.CloudRailRepository
import com.example.tviptv.databinding.ActivityMoviesSectionBinding
import com.example.tviptv.db.CatalogType
import com.example.tviptv.library.ContentType
import com.example.tviptv.library.LibraryItem
import com.example.tviptv.library.LibraryStore
import com.example.tviptv.localization.uiText
import com.example.tviptv.profiles.ContentLockStore
import com.example.tviptv.ui.screens.CategoryAdapter
import com.example.tviptv.ui.screens.LeftPaneItem
import com.example.tviptv.ui.screens.PosterAdapter
import com.example.tviptv.ui.screens.SectionLoadStateController
import com.example.tviptv.ui.screens.showPosterActions
import com.example.tviptv.ui.util.DeltaToast
import com.example.tviptv.util.AutoScrollHelper
import com.example.tviptv.util.RenameStore
import com.example.tviptv.util.WatchStateStore
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * The movie twin of SeriesSectionActivity: the same extras and kinds on the shared
 * activity_movies_section layout. The provider default kind has a left menu with the sort
 * orders, all movies, the categories and the years.
 */
class MoviesSectionActivity : ResponsiveTvActivity() {

    private lateinit var binding: ActivityMoviesSectionBinding

    /**
     * The one coroutine currently feeding posterAdapter; start and showSnapshot cancel it before
     * replacing it.
     */
    private var dataJob: Job? = null
    /**
     * Tracks whether the menu container is shown; while it is true, focusFirstPosterSoon leaves
     * focus on the menu.
     */
    private var menuVisible: Boolean = false
    /**
     * Set by the first category, all or year choice. Only after that do loadProvider and loadYear
     * hide the menu, so the first load in loadProviderDefault keeps it open.
     */
    internal var menuEverUsed: Boolean = false

    /**
     * The kind extra, read again at click time by isCloudCatalogBrowseKind.
     */
    private var currentKind: String = ""
    /**
     * Key of the item in the hero area; the long-press callback refreshes the hero only when it
     * still shows that item.
     */
    private var currentHeroKey: String? = null

    private var sortMode: SortMode = SortMode.RECENT
    /**
     * currentYear is non-null only after a year row was chosen: loadYear sets it and loadProvider
     * clears it.
     */
    private var currentCategoryId: Long? = null
    private var currentCategoryTitle: String = ""
    private var currentYear: Int? = null

    /**
     * A category poster starts this activity with SINGLE_TOP. If this instance is on top, the
     * intent arrives here. It is stored and the activity recreated so onCreate reads the new
     * extras.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        recreate()
    }

    companion object {
        /**
         * Extras and most kinds alias SeriesSectionActivity's values, so one intent format serves
         * both screens.
         */
        const val EXTRA_TITLE = SeriesSectionActivity.EXTRA_TITLE
        const val EXTRA_KIND = SeriesSectionActivity.EXTRA_KIND
        const val EXTRA_CATEGORY_ID = SeriesSectionActivity.EXTRA_CATEGORY_ID
        const val EXTRA_MATCH_TITLE = SeriesSectionActivity.EXTRA_MATCH_TITLE
        const val EXTRA_MATCH_YEAR = SeriesSectionActivity.EXTRA_MATCH_YEAR
        const val EXTRA_RAIL_KEY = SeriesSectionActivity.EXTRA_RAIL_KEY
        const val EXTRA_LOCAL_LIST = SeriesSectionActivity.EXTRA_LOCAL_LIST

        const val KIND_LOCAL_LIST = SeriesSectionActivity.KIND_LOCAL_LIST
        const val KIND_TMDB_POPULAR = SeriesSectionActivity.KIND_TMDB_POPULAR
        const val KIND_TMDB_TOP_RATED = SeriesSectionActivity.KIND_TMDB_TOP_RATED
        /**
         * These two kinds have their own values here instead of SeriesSectionActivity aliases;
         * both start with "tmdb_", which isCloudCatalogBrowseKind relies on.
         */
        const val KIND_TMDB_NOW_PLAYING = "tmdb_now_playing"
        const val KIND_TMDB_UPCOMING = "tmdb_upcoming"
        const val KIND_TMDB_TRENDING = SeriesSectionActivity.KIND_TMDB_TRENDING
        const val KIND_CLOUD_RAIL = SeriesSectionActivity.KIND_CLOUD_RAIL
        const val KIND_PROVIDER_CATEGORIES_GRID = SeriesSectionActivity.KIND_PROVIDER_CATEGORIES_GRID
        const val KIND_PROVIDER_CATEGORY = SeriesSectionActivity.KIND_PROVIDER_CATEGORY
        const val KIND_PROVIDER_MATCHES = SeriesSectionActivity.KIND_PROVIDER_MATCHES
        const val KIND_PROVIDER_DEFAULT = SeriesSectionActivity.KIND_PROVIDER_DEFAULT

        /**
         * Marks menu ids that are sort orders, such as "sort:AZ". The rest must be an exact
         * SortMode name, because valueOf throws on anything else.
         */
        private const val SORT_PREFIX = "sort:"
    }

    private val posterAdapter = PosterAdapter(
        { onPosterClick(it) },
        { onPosterLongClick(it) },
        { updateHero(it) },
        null,
        false,
        null,
        4,
        {
            // Only the provider default kind makes rvMenu visible. There the callback reopens and
            // focuses the menu and returns true to report it handled the call; other kinds return
            // false.
            if (binding.rvMenu.visibility == View.VISIBLE) {
                showMenu(show = true, focusMenu = true)
                true
            } else {
                false
            }
        }
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMoviesSectionBinding.inflate(layoutInflater)
        setContentView(binding.root)

        binding.tvBrowserLabel.text = uiText(this, R.string.runtime_movies_label)
        binding.rv.adapter = posterAdapter
        // The load-state controller is attached before any data arrives, so the loading state
        // shows until the first source delivers.
        val loadStateController = SectionLoadStateController(binding)
        loadStateController.attach(posterAdapter)
        loadStateController.showLoading()
        binding.rv.layoutManager = GridLayoutManager(this, 4)
        binding.rvMenu.layoutManager = LinearLayoutManager(this)
        // Without an item animator, the menu rows do not animate when the list is submitted.
        binding.rvMenu.itemAnimator = null

        // A blank or missing title falls back to the localized movies label.
        val baseTitle = intent.getStringExtra(EXTRA_TITLE)?.takeIf { it.isNotBlank() } ?: uiText(this, R.string.runtime_movies_label)
        val kind = intent.getStringExtra(EXTRA_KIND).orEmpty()
        currentKind = kind
        binding.tvHeader.text = baseTitle
        binding.tvSectionTitle.text = baseTitle
        // The menu starts hidden for every kind; only loadProviderDefault shows it.
        binding.rvMenu.visibility = View.GONE
        showMenu(show = false)

        lifecycleScope.launch {
            // Without stored credentials the coroutine ends here and no source is loaded.
            val creds = AppPrefs.credsFlow(this@MoviesSectionActivity).first() ?: return@launch
            val repo = ServiceLocator.getCatalogRepository(this@MoviesSectionActivity, creds)
            when (kind) {
                KIND_LOCAL_LIST -> {
                    // Both lists are read once with first(), so the grid does not follow later
                    // changes to favorites or recents.
                    val favs = LibraryStore.favoritesFlow(this@MoviesSectionActivity).first().filter { it.type == ContentType.MOVIE }
                    val recent = LibraryStore.recentFlow(this@MoviesSectionActivity).first().filter { it.type == ContentType.MOVIE }
                    val items = when (intent.getStringExtra(EXTRA_LOCAL_LIST).orEmpty()) {
                        "favorites" -> favs
                        "recent" -> recent
                        "watched" -> (recent + favs).distinctBy { it.key }.filter { WatchStateStore.isWatched(this@MoviesSectionActivity, it) }
                        else -> emptyList()
                    }
                    showSnapshot(items)
                }

                KIND_PROVIDER_MATCHES -> {
                    val matchTitle = intent.getStringExtra(EXTRA_MATCH_TITLE)?.takeIf { it.isNotBlank() } ?: baseTitle
                    // 0 when the extra is absent; it is passed to the matcher unchanged.
                    val matchYear = intent.getIntExtra(EXTRA_MATCH_YEAR, 0)
                    binding.tvHeader.text = matchTitle
                    binding.tvSectionTitle.text = uiText(this@MoviesSectionActivity, R.string.runtime_available_from_provider_b287fede)
                    val items = repo.findMovieMatchesSmart(title = matchTitle, year = matchYear, limit = 120)
                    showSnapshot(items)
                    // The empty snapshot is still shown, so the grid clears, and a long toast
                    // names the missing title.
                    if (items.isEmpty()) {
                        DeltaToast.show(this@MoviesSectionActivity, uiText(this@MoviesSectionActivity, R.string.runtime_this_title_is_not_available_from_the_e1eb3ca3, matchTitle), longDuration = true)
                    }
                }

                KIND_PROVIDER_CATEGORIES_GRID -> {
                    binding.tvSectionTitle.text = uiText(this@MoviesSectionActivity, R.string.runtime_all_6a720856)
                    // Up to 100 category tiles are shown as posters; clicking one is handled by
                    // the CATEGORY_MOVIE: branch in onPosterClick.
                    showSnapshot(repo.categoryTiles(CatalogType.MOVIE, limit = 100))
                }

                KIND_PROVIDER_CATEGORY -> {
                    // A missing or non-positive id becomes null, which loads all movies under the
                    // base title.
                    val categoryId = intent.getLongExtra(EXTRA_CATEGORY_ID, 0L)
                    loadProvider(repo, baseTitle, posterAdapter, categoryId.takeIf { it > 0L }, baseTitle)
                }

                KIND_PROVIDER_DEFAULT -> {
                    // Categories are ensured before loadProviderDefault lists them for the menu.
                    repo.ensureCategoriesLoaded(CatalogType.MOVIE)
                    loadProviderDefault(repo, baseTitle)
                }

                KIND_TMDB_POPULAR, KIND_TMDB_TOP_RATED, KIND_TMDB_NOW_PLAYING, KIND_TMDB_UPCOMING, KIND_TMDB_TRENDING, KIND_CLOUD_RAIL -> {
                    // Maps the kind to a rail key: KIND_TMDB_TOP_RATED gives "top_rated".
                    // KIND_TMDB_POPULAR, and a cloud rail with a blank key, both give "popular".
                    val rail = when (kind) {
                        KIND_TMDB_TOP_RATED -> "top_rated"
                        KIND_TMDB_NOW_PLAYING -> "now_playing"
                        KIND_TMDB_UPCOMING -> "upcoming"
                        KIND_TMDB_TRENDING -> "trending"
                        KIND_CLOUD_RAIL -> intent.getStringExtra(EXTRA_RAIL_KEY).orEmpty().ifBlank { "popular" }
                        else -> "popular"
                    }
                    binding.tvSectionTitle.text = CloudRailRepository.railTitle(this@MoviesSectionActivity, "movie", rail)
                    // Local rail rows first, then the cloud rail itself; the preload in
                    // loadMovieRail replaces them once it stored the rail.
                    val localItems = repo.cloudMovieRailItems(rail, limit = 200)
                    showSnapshot(
                        localItems.ifEmpty {
                            // The cloud rail is fetched only when no local rows exist; if that
                            // fetch throws, an empty list is shown.
                            runCatching { CloudRailRepository.movieRail(this@MoviesSectionActivity, rail, limit = 200) }.getOrDefault(emptyList())
                        }
                    )
                    // Launched separately, so the first snapshot shows without waiting for the
                    // full preload.
                    lifecycleScope.launch { loadMovieRail(repo, rail, posterAdapter) }
                }

                else -> loadProvider(repo, baseTitle, posterAdapter, null, uiText(this@MoviesSectionActivity, R.string.runtime_all_movies))
            }
        }
    }

    private suspend fun loadProviderDefault(repo: CatalogRepository, baseTitle: String) {
        val categories = repo.listCategories(CatalogType.MOVIE)
        val years = repo.movieDistinctYears()
        val leftItems = buildList {
            add(LeftPaneItem(SORT_PREFIX + SortMode.RECENT.name, uiText(this@MoviesSectionActivity, R.string.runtime_sort_recent), LeftPaneItem.Kind.BUILTIN))
            add(LeftPaneItem(SORT_PREFIX + SortMode.AZ.name, uiText(this@MoviesSectionActivity, R.string.runtime_sort_az), LeftPaneItem.Kind.BUILTIN))
            add(LeftPaneItem(SORT_PREFIX + SortMode.YEAR_DESC.name, uiText(this@MoviesSectionActivity, R.string.runtime_sort_year_desc), LeftPaneItem.Kind.BUILTIN))
            add(LeftPaneItem("all", uiText(this@MoviesSectionActivity, R.string.runtime_all_movies), LeftPaneItem.Kind.BUILTIN))
            addAll(
                categories.mapNotNull { category ->
                    val categoryId = category.categoryId.toLongOrNull()
                    if (categoryId == null || categoryId <= 0L) null else LeftPaneItem(categoryId.toString(), category.categoryName, LeftPaneItem.Kind.CATEGORY)
                }
            )
            // Years are built-in rows with a numeric id; categories are CATEGORY rows.
            addAll(years.filter { it > 0 }.map { LeftPaneItem(it.toString(), it.toString(), LeftPaneItem.Kind.BUILTIN) })
        }
        // The order of the checks matters. Sort rows are BUILTIN too, so the prefix test comes
        // first. Any other BUILTIN row except "all" counts as a year. "all" and categories go to
        // selectLeftPaneItem.
        val leftAdapter = CategoryAdapter({ sel ->
            lifecycleScope.launch {
                when {
                    sel.id.startsWith(SORT_PREFIX) -> {
                        // A sort change keeps the current selection: with a year open it reloads
                        // that year, otherwise the current category or all movies. It does not set
                        // menuEverUsed, so the menu stays open if nothing else was chosen yet.
                        sortMode = SortMode.valueOf(sel.id.removePrefix(SORT_PREFIX))
                        val year = currentYear
                        if (year != null) {
                            loadYear(baseTitle, repo, posterAdapter, year)
                        } else {
                            loadProvider(repo, baseTitle, posterAdapter, currentCategoryId, currentCategoryTitle)
                        }
                    }
                    sel.kind == LeftPaneItem.Kind.BUILTIN && sel.id != "all" -> selectLeftPaneYear(sel, baseTitle, repo, posterAdapter)
                    else -> selectLeftPaneItem(sel, repo, baseTitle, posterAdapter)
                }
            }
        })
        binding.rvMenu.adapter = leftAdapter
        binding.rvMenu.visibility = View.VISIBLE
        leftAdapter.submit(leftItems)
        // The first all-movies load runs while menuEverUsed is still false, so the menu stays
        // visible; it then gets focus on its first row.
        loadProvider(repo, baseTitle, posterAdapter, null, uiText(this, R.string.runtime_all_movies))
        showMenu(show = true, focusMenu = true)
    }

    internal suspend fun selectLeftPaneItem(
        item: LeftPaneItem,
        catalog: CatalogRepository,
        baseTitle: String,
        adapter: PosterAdapter,
    ) {
        menuEverUsed = true
        // The "all" entry loads with no category id and a localized title. Other ids parse to Long,
        // and a non-numeric id also becomes null.
        if (item.id == "all") {
            loadProvider(catalog, baseTitle, adapter, null, uiText(R.string.runtime_all_movies))
        } else {
            loadProvider(catalog, baseTitle, adapter, item.id.toLongOrNull(), item.title)
        }
    }

    internal suspend fun selectLeftPaneYear(
        item: LeftPaneItem,
        baseTitle: String,
        catalog: CatalogRepository,
        adapter: PosterAdapter,
    ) {
        menuEverUsed = true
        // A non-numeric id returns here, after menuEverUsed has already been set.
        val year = item.id.toIntOrNull() ?: return
        loadYear(baseTitle, catalog, adapter, year)
    }

    /**
     * All movies ([categoryId] null) or one category, in the chosen sort order; a category starts
     * from its cached rows and refreshes in the background.
     */
    internal suspend fun loadProvider(
        catalog: CatalogRepository,
        baseTitle: String,
        adapter: PosterAdapter,
        categoryId: Long?,
        title: String,
    ) {
        // Choosing a category or all clears the year filter, so a later sort reloads this
        // selection without a year.
        currentCategoryId = categoryId
        currentCategoryTitle = title
        currentYear = null
        binding.tvHeader.text = baseTitle
        binding.tvSectionTitle.text = title
        if (categoryId == null) {
            start(catalog.moviesAllPager("", sort = sortMode))
        } else {
            // The category's cached rows are paged at once. loadCategoryProvider then refreshes it
            // in the background and calls adapter.refresh so the pager reads the fresh rows.
            catalog.markCategoryUsed(CatalogType.MOVIE, categoryId)
            start(catalog.moviesPager(categoryId, "", sort = sortMode))
            lifecycleScope.launch { loadCategoryProvider(catalog, categoryId, adapter) }
        }
        if (menuEverUsed) showMenu(show = false)
    }

    /** The movies of one year, inside the open category when there is one. */
    internal suspend fun loadYear(baseTitle: String, catalog: CatalogRepository, adapter: PosterAdapter, year: Int) {
        currentYear = year
        binding.tvHeader.text = baseTitle
        // Joins the category title and year, dropping blanks: "Action" and 2020 give "Action •
        // 2020", a blank title gives just "2020".
        binding.tvSectionTitle.text = listOf(currentCategoryTitle, year.toString()).filter { it.isNotBlank() }.joinToString(" • ")
        val categoryId = currentCategoryId
        start(
            if (categoryId == null) {
                // yearMin and yearMax are both the chosen year, so the filter covers exactly that
                // one year.
                catalog.moviesAllPager("", sort = sortMode, yearMin = year, yearMax = year)
            } else {
                catalog.moviesPager(categoryId, "", sort = sortMode, yearMin = year, yearMax = year)
            }
        )
        if (menuEverUsed) showMenu(show = false)
    }

    private suspend fun loadCategoryProvider(
        catalog: CatalogRepository,
        categoryId: Long,
        adapter: PosterAdapter,
    ) {
        try {
            // The loading toast shows only when the category has no local rows yet, so cached
            // categories refresh quietly.
            if (catalog.categoryLocalCount(CatalogType.MOVIE, categoryId) <= 0) {
                DeltaToast.show(this, uiText(R.string.runtime_loading_this_category_4fe031a6), false)
            }
            catalog.ensureCategoryFresh(CatalogType.MOVIE, categoryId)
            // This runs only if the freshness check did not throw.
            adapter.refresh()
        } catch (_: Throwable) {
        }
    }

    private suspend fun loadMovieRail(
        catalog: CatalogRepository,
        railKey: String,
        adapter: PosterAdapter,
    ) {
        try {
            catalog.preloadFullCloudCatalog(false)
            val items = catalog.cloudMovieRailItems(railKey, 200)
            // An empty rail leaves the adapter's current content unchanged, and any thrown failure is
            // swallowed silently.
            if (items.isNotEmpty()) {
                // startSnapshot then runs inside this launched coroutine rather than as dataJob,
                // so a later start or showSnapshot does not cancel it through dataJob.
                dataJob?.cancel()
                startSnapshot(adapter, items)
            }
        } catch (_: Throwable) {
        }
    }

    private fun start(flow: Flow<PagingData<LibraryItem>>) {
        dataJob?.cancel()
        // The previous collection is cancelled first, so its pages cannot reach the adapter after
        // the new source starts.
        dataJob = lifecycleScope.launch { collectPagingData(flow, posterAdapter) }
    }

    private fun showSnapshot(items: List<LibraryItem>) {
        dataJob?.cancel()
        dataJob = lifecycleScope.launch { startSnapshot(posterAdapter, items) }
    }

    private suspend fun collectPagingData(
        flow: Flow<PagingData<LibraryItem>>,
        adapter: PosterAdapter,
    ) {
        // Newer PagingData cancels the previous submission. This suspends until the flow ends or is
        // cancelled.
        flow.collectLatest { data -> submitPagingData(data, adapter) }
    }

    private suspend fun submitPagingData(data: PagingData<LibraryItem>, adapter: PosterAdapter) {
        // Inside collectLatest, a newer emission cancels this call while it is suspended.
        adapter.submitData(data)
        focusFirstPosterSoon(adapter)
    }

    /**
     * Loads a fixed list as one static page, then focuses the first poster.
     */
    private suspend fun startSnapshot(
        adapter: PosterAdapter,
        items: List<LibraryItem>
    ) {
        // PagingData.from wraps the list as one fully loaded page; no further pages are requested.
        adapter.submitData(PagingData.from(items))
        focusFirstPosterSoon(adapter)
    }

    /** Focus stays on the menu while it shows; otherwise the first poster takes it. */
    internal fun focusFirstPosterSoon(adapter: PosterAdapter) {
        // Runs 180 ms later, and the menu check happens then, so a menu shown in the meantime
        // keeps focus. If the first poster cannot take focus, the RecyclerView itself does.
        binding.rv.postDelayed({
            if (menuVisible) return@postDelayed
            if (!adapter.requestFocus(binding.rv, "", 0)) binding.rv.requestFocus()
        }, 180)
    }

    private fun showMenu(show: Boolean, focusMenu: Boolean = false) {
        // The flag and the container visibility change together. When focus is wanted, the first
        // menu row is asked after layout, falling back to the list itself if there is no
        // CategoryAdapter or the row refuses.
        menuVisible = show
        binding.menuContainer.visibility = if (show) View.VISIBLE else View.GONE
        if (show && focusMenu) {
            binding.rvMenu.post {
                val adapter = binding.rvMenu.adapter as? CategoryAdapter
                if (adapter == null || !adapter.requestFocusAt(binding.rvMenu, 0)) binding.rvMenu.requestFocus()
            }
        }
    }

    private fun updateHero(item: LibraryItem) {
        currentHeroKey = item.key
        binding.tvHeroTitle.text = RenameStore.displayTitle(this, item)
        // Drops a null or zero year and rating. Year 2019 with rating 7.46 gives "2019 • ★ 7.5 • "
        // plus the movies label. Locale.US keeps the dot as the decimal separator.
        binding.tvHeroMeta.text = listOfNotNull(
            item.year?.takeIf { it > 0 }?.toString(),
            item.rating?.takeIf { it > 0.0 }?.let { "★ ${String.format(java.util.Locale.US, "%.1f", it)}" },
            uiText(this, R.string.runtime_movies_label),
        ).joinToString(" • ")
        binding.tvHeroOverview.text = item.overview.orEmpty()
        binding.ivHeroPoster.load(item.posterUrl)
        AutoScrollHelper.start(binding.svHeroOverview)
    }

    /**
     * True for a cloud rail and for any kind starting with "tmdb_", such as "tmdb_now_playing".
     */
    private fun isCloudCatalogBrowseKind(): Boolean =
        currentKind == KIND_CLOUD_RAIL || currentKind.startsWith("tmdb_")

    private fun onPosterClick(item: LibraryItem) {
        // Category tiles open a new category screen; with SINGLE_TOP, an instance already on top
        // reloads through onNewIntent instead.
        if (item.key.startsWith("CATEGORY_MOVIE:")) {
            startActivity(
                Intent(this, MoviesSectionActivity::class.java)
                    .putExtra(EXTRA_TITLE, RenameStore.displayTitle(this, item))
                    .putExtra(EXTRA_KIND, KIND_PROVIDER_CATEGORY)
                    .putExtra(EXTRA_CATEGORY_ID, item.id)
                    .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
            )
            return
        }
        // Cloud items, and every item while a cloud or TMDB rail is browsed, are looked up among
        // the provider's movies instead of played directly.
        if (CloudRailRepository.isCloudItem(item) || isCloudCatalogBrowseKind()) {
            showProviderMovieVariants(item)
            return
        }
        openProviderMovie(item)
    }

    private fun openProviderMovie(item: LibraryItem) {
        lifecycleScope.launch {
            // The content lock is checked first; if access is refused, nothing plays.
            if (!ContentLockStore.ensureAccess(this@MoviesSectionActivity, item)) return@launch
            DetailsActivity.playMovie(this@MoviesSectionActivity, item)
        }
    }

    private fun showProviderMovieVariants(item: LibraryItem) {
        lifecycleScope.launch {
            val creds = AppPrefs.credsFlow(this@MoviesSectionActivity).first() ?: return@launch
            val repo = ServiceLocator.getCatalogRepository(this@MoviesSectionActivity, creds)
            DeltaToast.show(this@MoviesSectionActivity, uiText(this@MoviesSectionActivity, R.string.runtime_searching_the_provider_b4472f10), false)
            val variants = repo.findMovieVariantsForCloudTitleSmart(item)
            if (variants.isEmpty()) {
                DeltaToast.show(this@MoviesSectionActivity, uiText(this@MoviesSectionActivity, R.string.runtime_this_title_is_not_available_from_the_84c740ba), false)
                return@launch
            }
            // Lists the variants by display name. A pick goes through openProviderMovie, so the
            // lock check still applies. The negative button opens details for the cloud item
            // itself.
            AlertDialog.Builder(this@MoviesSectionActivity)
                .setTitle(RenameStore.displayTitle(this@MoviesSectionActivity, item))
                .setItems(variants.map { RenameStore.displayTitle(this@MoviesSectionActivity, it) }.toTypedArray()) { _, which ->
                    openProviderMovie(variants[which])
                }
                .setNegativeButton(uiText(this@MoviesSectionActivity, R.string.runtime_info_4b631f69)) { _, _ -> openInfo(item) }
                .show()
        }
    }

    private fun openInfo(item: LibraryItem) {
        val detailsIntent = Intent(this, DetailsActivity::class.java)
            .putExtra("extra_type", item.type.name)
            .putExtra("extra_id", item.id)
            .putExtra("extra_key", item.key)
            .putExtra("extra_title", RenameStore.displayTitle(this, item))
            .putExtra("extra_poster", item.posterUrl)
            .putExtra("extra_overview", item.overview)
        // Year, rating and TMDB id are added only when present, so DetailsActivity finds those
        // extras absent otherwise.
        item.year?.let { detailsIntent.putExtra("extra_year", it) }
        item.rating?.let { detailsIntent.putExtra("extra_rating", it) }
        item.tmdbId?.let { detailsIntent.putExtra("extra_tmdb_id", it) }
        startActivity(detailsIntent)
    }

    private fun onPosterLongClick(item: LibraryItem) {
        // After an action, the whole grid is rebound and the hero refreshed if it shows this item,
        // so the action's changes appear at once.
        showPosterActions(this, lifecycleScope, item, { onPosterClick(item) }, { openInfo(item) }) {
            posterAdapter.notifyDataSetChanged()
            if (currentHeroKey == item.key) updateHero(item)
        }
    }
}
