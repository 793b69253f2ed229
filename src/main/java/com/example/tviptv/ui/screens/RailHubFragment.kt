/*
 * Drives a two-pane hub from a list of RailSection values that a subclass supplies through
 * submitHomeSections, usually from loadHome. Submitting stores the sections, fills the left pane
 * and selects a section. Selecting calls showPage, which builds the rail from one page of titles
 * framed by navigation tiles. Rail clicks are routed by tile key prefix, so navigation, category
 * and show-all tiles never reach openItem. sections, selectedIndex and page are the shared state,
 * and every view access goes through _binding, which is null outside the view's lifetime.
 */
package com.example.tviptv.ui.screens

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import androidx.appcompat.app.AlertDialog
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import coil.load
import com.example.tviptv.AppPrefs
import com.example.tviptv.R
import com.example.tviptv.ServiceLocator
import com.example.tviptv.catalog.CatalogRepository
import com.example.tviptv.databinding.FragmentTwoPaneBinding
import com.example.tviptv.library.ContentType
import com.example.tviptv.library.LibraryItem
import com.example.tviptv.library.LibraryStore
import com.example.tviptv.localization.uiText
import com.example.tviptv.profiles.ContentLockStore
import com.example.tviptv.ui.DetailsActivity
import com.example.tviptv.ui.SeriesSectionActivity
import com.example.tviptv.ui.util.DeltaToast
import com.example.tviptv.util.RenameStore
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * What the Movies and Series hubs share on fragment_two_pane: the sections in the left pane, the
 * selected section as a poster rail shown 20 titles at a time (previous/next tiles, then a
 * "show all" tile), the hero panel, and the section screen each tile opens.
 */
abstract class RailHubFragment : Fragment() {

    /**
     * Public so subclasses and their coroutines can check it after suspending; set in onCreateView
     * and cleared in onDestroyView.
     */
    var _binding: FragmentTwoPaneBinding? = null

    private var sections: List<RailSection> = emptyList()
    /**
     * Position in sections of the section on the rail; submitHomeSections moves it to wherever the
     * same key landed.
     */
    private var selectedIndex = 0
    /**
     * Zero-based page of the selected section, clamped to its page range in showPage.
     */
    private var page = 0
    /**
     * The last real title shown in the hero panel, which the hero info button opens.
     */
    private var heroItem: LibraryItem? = null

    protected abstract val contentType: ContentType
    protected abstract val headingRes: Int
    /** MoviesSectionActivity or SeriesSectionActivity; both read the same extras. */
    protected abstract val sectionActivity: Class<*>

    protected abstract suspend fun loadHome(catalog: CatalogRepository)

    /** Opens a provider title, or a cloud title through its provider variants. */
    protected abstract fun openItem(item: LibraryItem)

    /**
     * A key that is not found gives -1, which selectSection ignores.
     */
    private val leftAdapter = CategoryAdapter({ sel ->
        selectSection(sections.indexOfFirst { it.key == sel.id }, focusRail = true)
    })

    /**
     * The left-edge callback returns true only when the view exists and the left pane took focus
     * at the active section. The direction callback switches sections and reports whether it
     * could.
     */
    private val railAdapter = RailPosterAdapter(
        { onRailClick(it) },
        { onRailLongClick(it) },
        { openInfo(it) },
        { updateHero(it) },
        null,
        { _binding?.let { leftAdapter.requestFocusAt(it.rvLeft, selectedIndex) } == true },
        { _, direction -> moveSection(direction) },
    )

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        FragmentTwoPaneBinding.inflate(inflater, container, false).also { _binding = it }.root

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The binding comes from onCreateView, so null here means no view was made.
        val b = _binding ?: return
        b.tvSectionHeading.text = uiText(requireContext(), headingRes)
        b.rvLeft.layoutManager = LinearLayoutManager(requireContext())
        b.rvLeft.adapter = leftAdapter
        b.rvRight.layoutManager = LinearLayoutManager(requireContext(), LinearLayoutManager.HORIZONTAL, false)
        b.rvRight.adapter = railAdapter
        b.btnHeroInfo.setOnClickListener { heroItem?.let { openInfo(it) } }
        b.btnHeroTrailer.isVisible = false
        // The search box opens the section screen with the provider's matches for the text.
        b.etSearch.setOnEditorActionListener { v, actionId, _ ->
            val query = v.text?.toString().orEmpty().trim()
            // Only Done, Search or a plain Enter (IME_NULL) with non-empty text starts a search;
            // returning false leaves other actions to default handling.
            if (query.isEmpty() || (actionId != EditorInfo.IME_ACTION_DONE && actionId != EditorInfo.IME_ACTION_SEARCH && actionId != EditorInfo.IME_NULL)) {
                false
            } else {
                // Both hubs use SeriesSectionActivity's extra names; the activity class itself
                // comes from sectionActivity.
                startActivity(sectionIntent(query, SeriesSectionActivity.KIND_PROVIDER_MATCHES).putExtra(SeriesSectionActivity.EXTRA_MATCH_TITLE, query))
                true
            }
        }
        // The loading state stays until submitHomeSections replaces it.
        showState(R.string.runtime_loading_8f26c652, R.string.runtime_preparing_this_section, progress = true)

        viewLifecycleOwner.lifecycleScope.launch {
            val ctx = requireContext()
            // Without credentials an empty list is submitted, which shows the nothing-here state.
            val creds = AppPrefs.credsFlow(ctx).first() ?: return@launch submitHomeSections(emptyList(), animate = false)
            loadHome(ServiceLocator.getCatalogRepository(ctx, creds))
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    /** Puts [message] into the status line of the top bar; the hubs hide it again later. */
    protected fun showStatus(message: String) {
        val b = _binding ?: return
        b.tvCategoryLoadStatus.text = message
        b.tvCategoryLoadStatus.isVisible = true
    }

    /**
     * Keeps the selection by key. The page is kept if the previous key sits at the same position;
     * if the key moved, selectSection resets the page; if it is gone, the first section opens at
     * page 0. For example, "all" selected at index 2 on page 1 and now at index 1 gives index 1,
     * page 0.
     */
    fun submitHomeSections(sections: List<RailSection>, animate: Boolean) {
        val b = _binding ?: return
        val previousKey = this.sections.getOrNull(selectedIndex)?.key
        this.sections = sections
        leftAdapter.submit(sections.map { LeftPaneItem(it.key, it.title, LeftPaneItem.Kind.CATEGORY) })
        // The rail animates only when asked, so callers can render without item animations, as the
        // first snapshot does.
        b.rvRight.itemAnimator = if (animate) DefaultItemAnimator() else null
        if (sections.isEmpty()) {
            railAdapter.submitList(emptyList())
            showState(R.string.runtime_nothing_here_yet, R.string.runtime_no_titles_in_this_section_yet, progress = false)
            return
        }
        b.contentStatePanel.isVisible = false
        val index = sections.indexOfFirst { it.key == previousKey }
        if (index < 0) page = 0
        selectSection(index.coerceAtLeast(0), focusRail = false)
    }

    private fun showState(titleRes: Int, messageRes: Int, progress: Boolean) {
        val b = _binding ?: return
        b.contentStatePanel.isVisible = true
        b.contentStateTitle.text = uiText(requireContext(), titleRes)
        b.contentStateMessage.text = uiText(requireContext(), messageRes)
        b.contentStateProgress.isVisible = progress
        b.btnContentRetry.isVisible = false
    }

    private fun selectSection(index: Int, focusRail: Boolean) {
        val section = sections.getOrNull(index) ?: return
        // Changing section starts at page 0; reselecting the same index keeps the page.
        if (index != selectedIndex) page = 0
        selectedIndex = index
        leftAdapter.setActive(section.key)
        _binding?.tvHeroCategory?.text = section.title
        showPage(focusRail)
    }

    private fun moveSection(direction: Int): Boolean {
        val next = selectedIndex + direction
        // At either end nothing changes and false is returned.
        if (next !in sections.indices) return false
        selectSection(next, focusRail = true)
        return true
    }

    private fun showPage(focus: Boolean) {
        val b = _binding ?: return
        val section = sections.getOrNull(selectedIndex) ?: return
        // Ceiling division with at least one page. 45 titles give 3 pages; page 1 shows titles 20
        // to 39 between a previous and a next tile, followed by the show-all tile, 23 tiles in
        // all.
        val pages = maxOf(1, (section.items.size + PAGE_SIZE - 1) / PAGE_SIZE)
        // Clamps a page left over from a larger list, since sections can be resubmitted with fewer
        // titles.
        page = page.coerceIn(0, pages - 1)
        val list = buildList {
            if (page > 0) add(navTile(PREVIOUS, section, uiText(requireContext(), R.string.runtime_previous_20_titles)))
            addAll(section.items.drop(page * PAGE_SIZE).take(PAGE_SIZE))
            if (page < pages - 1) add(navTile(NEXT, section, uiText(requireContext(), R.string.runtime_next_20_titles)))
            add(navTile(SHOW_ALL, section, section.title))
        }
        // Shown one-based, for example 2/3.
        b.tvHeroPageInfo.text = "${page + 1}/$pages"
        railAdapter.submitList(list) {
            // Once the list is applied, focus goes to the first title, past the previous tile when
            // there is one.
            if (focus) railAdapter.requestFocus(b.rvRight, list.getOrNull(if (page > 0) 1 else 0)?.key.orEmpty())
        }
    }

    /**
     * Navigation tiles get the prefix plus the section key and id 0, which updateHero and the
     * long-press handler skip.
     */
    private fun navTile(prefix: String, section: RailSection, title: String) =
        LibraryItem(prefix + section.key, contentType, 0L, title)

    private fun onRailClick(item: LibraryItem) {
        val section = sections.getOrNull(selectedIndex) ?: return
        when {
            // Prefixes are checked in this order; any other key is a real title and goes to
            // openItem.
            item.key.startsWith(NEXT) -> { page++; showPage(focus = true) }
            item.key.startsWith(PREVIOUS) -> { page--; showPage(focus = true) }
            // EXTRA_LOCAL_LIST receives the key without its local prefix, so local:favorites
            // becomes favorites; other keys pass unchanged.
            item.key.startsWith(SHOW_ALL) -> startActivity(sectionIntent(section.title, sectionKind(section.key)).putExtra(SeriesSectionActivity.EXTRA_RAIL_KEY, section.key).putExtra(SeriesSectionActivity.EXTRA_LOCAL_LIST, section.key.removePrefix(LOCAL)))
            item.key.startsWith("CATEGORY_") -> startActivity(
                sectionIntent(RenameStore.displayTitle(requireContext(), item), SeriesSectionActivity.KIND_PROVIDER_CATEGORY)
                    .putExtra(SeriesSectionActivity.EXTRA_CATEGORY_ID, item.id)
            )
            else -> openItem(item)
        }
    }

    /**
     * Picks the section screen mode from the key: the two fixed keys, local keys, and any other
     * key, which is treated as a cloud rail.
     */
    private fun sectionKind(key: String): String = when {
        key == KEY_ALL -> SeriesSectionActivity.KIND_PROVIDER_DEFAULT
        key == KEY_CATEGORIES -> SeriesSectionActivity.KIND_PROVIDER_CATEGORIES_GRID
        key.startsWith(LOCAL) -> SeriesSectionActivity.KIND_LOCAL_LIST
        else -> SeriesSectionActivity.KIND_CLOUD_RAIL
    }

    private fun sectionIntent(title: String, kind: String): Intent =
        Intent(requireContext(), sectionActivity)
            .putExtra(SeriesSectionActivity.EXTRA_TITLE, title)
            .putExtra(SeriesSectionActivity.EXTRA_KIND, kind)

    private fun updateHero(item: LibraryItem) {
        val b = _binding ?: return
        // Navigation and category tiles leave the hero on the last real title.
        if (item.id == 0L || item.key.startsWith("CATEGORY_")) return
        heroItem = item
        b.tvHeroTitle.text = RenameStore.displayTitle(requireContext(), item)
        b.tvHeroMeta.text = listOfNotNull(
            item.year?.takeIf { it > 0 }?.toString(),
            item.rating?.takeIf { it > 0.0 }?.let { "★ ${String.format(java.util.Locale.US, "%.1f", it)}" },
        ).joinToString(" • ")
        b.tvHeroOverview.text = item.overview.orEmpty()
        b.ivHeroBackdrop.load(item.posterUrl)
    }

    /** Provider titles pass the content lock first; a denied PIN opens nothing. */
    protected fun withAccess(item: LibraryItem, open: () -> Unit) {
        viewLifecycleOwner.lifecycleScope.launch {
            val ctx = requireContext()
            // A denied check leaves open uncalled.
            if (!ContentLockStore.ensureAccess(ctx, item)) return@launch
            open()
        }
    }

    /** Searches the provider for a cloud title; one variant is picked from a chooser. */
    protected fun chooseProviderVariant(item: LibraryItem, find: suspend (CatalogRepository) -> List<LibraryItem>, open: (LibraryItem) -> Unit) {
        viewLifecycleOwner.lifecycleScope.launch {
            val ctx = requireContext()
            // Without credentials the search is skipped with no message.
            val creds = AppPrefs.credsFlow(ctx).first() ?: return@launch
            DeltaToast.show(ctx, uiText(ctx, R.string.runtime_searching_the_provider_b4472f10), false)
            val variants = find(ServiceLocator.getCatalogRepository(ctx, creds))
            if (variants.isEmpty()) {
                DeltaToast.show(ctx, uiText(ctx, R.string.runtime_this_title_is_not_available_from_the_84c740ba), false)
                return@launch
            }
            AlertDialog.Builder(ctx)
                .setTitle(RenameStore.displayTitle(ctx, item))
                .setItems(variants.map { RenameStore.displayTitle(ctx, it) }.toTypedArray()) { _, which -> open(variants[which]) }
                .setNegativeButton(uiText(ctx, R.string.runtime_info_4b631f69)) { _, _ -> openInfo(item) }
                .show()
        }
    }

    private fun openInfo(item: LibraryItem) {
        // Carries the same extras as openLibraryItemInfo.
        val intent = Intent(requireContext(), DetailsActivity::class.java)
            .putExtra("extra_type", item.type.name)
            .putExtra("extra_id", item.id)
            .putExtra("extra_key", item.key)
            .putExtra("extra_title", RenameStore.displayTitle(requireContext(), item))
            .putExtra("extra_poster", item.posterUrl)
            .putExtra("extra_overview", item.overview)
        item.year?.let { intent.putExtra("extra_year", it) }
        item.rating?.let { intent.putExtra("extra_rating", it) }
        item.tmdbId?.let { intent.putExtra("extra_tmdb_id", it) }
        startActivity(intent)
    }

    private fun onRailLongClick(item: LibraryItem) {
        // Navigation and category tiles have no action menu.
        if (item.id == 0L || item.key.startsWith("CATEGORY_")) return
        showPosterActions(requireContext(), viewLifecycleOwner.lifecycleScope, item, { openItem(item) }, { openInfo(item) }) {
            // Rebinds every tile so that a rename, watched change or lock change shows at once.
            railAdapter.notifyDataSetChanged()
        }
    }

    /** The favourites of this hub's type, newest first, as a section when there are any. */
    protected suspend fun favoritesSection(): RailSection? {
        val ctx = context ?: return null
        val favs = LibraryStore.favoritesFlow(ctx).first().filter { it.type == contentType }
        // The local prefix makes sectionKind open this list as a local list screen.
        return if (favs.isEmpty()) null else RailSection(LOCAL + "favorites", uiText(ctx, R.string.nav_favorites), favs)
    }

    companion object {
        /**
         * Matches the 20 in the previous and next tile labels.
         */
        const val PAGE_SIZE = 20
        const val KEY_ALL = "all"
        const val KEY_CATEGORIES = "categories"
        private const val LOCAL = "local:"
        /**
         * Navigation keys start with these prefixes, and the section key is appended so each tile
         * key is unique per section.
         */
        private const val NEXT = "RAIL_PAGE_NEXT:"
        private const val PREVIOUS = "RAIL_PAGE_PREVIOUS:"
        private const val SHOW_ALL = "SHOW_ALL:"
    }
}
