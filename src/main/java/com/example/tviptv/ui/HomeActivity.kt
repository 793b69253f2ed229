/*
 * Hosts the home screen: a left menu panel listing each section plus an Exit row, and a content
 * container holding at most one fragment per section, added once under its tag and then hidden or
 * shown. Menu clicks and open calls go through navigateTo, which posts one fragment transaction
 * and on commit settles the menu's collapsed state, focus and look; a pending flag drops
 * overlapping requests. applyMenuAppearance counts generations so stale delayed callbacks do
 * nothing. Key dispatch and the Back callback route DPAD and Back to menu reveal, content focus or
 * exit, while coroutines poll sync progress, watch credentials and run catalog refreshes.
 */
package com.example.tviptv.ui

import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import com.example.tviptv.AppPrefs
import com.example.tviptv.R
import com.example.tviptv.ServiceLocator
import com.example.tviptv.databinding.ActivityHomeBinding
import com.example.tviptv.db.CatalogType
import com.example.tviptv.epg.EpgRefreshScheduler
import com.example.tviptv.prefs.XtreamCreds
import com.example.tviptv.localization.uiText
import com.example.tviptv.sync.SyncProgressStore
import com.example.tviptv.sync.SyncScheduler
import com.example.tviptv.ui.menu.MenuAdapter
import com.example.tviptv.ui.menu.MenuItem
import com.example.tviptv.ui.navigation.HomeNavigationPolicy
import com.example.tviptv.ui.navigation.RemoteKey
import com.example.tviptv.ui.screens.FavoritesFragment
import com.example.tviptv.ui.screens.InfoFragment
import com.example.tviptv.ui.screens.MoviesHubFragment
import com.example.tviptv.ui.screens.SearchFragment
import com.example.tviptv.ui.screens.SeriesFragment
import com.example.tviptv.ui.screens.SettingsFragment
import com.example.tviptv.ui.screens.TvFragment
import com.example.tviptv.ui.util.DeltaToast
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

class HomeActivity : ResponsiveTvActivity() {

    /**
     * Each section pairs a title resource, a menu icon and the fragment tag used to find its
     * already-added fragment. Declaration order is the menu row order, with Exit appended after
     * the last entry. Rows are matched back to sections by resolved title, so two sections with
     * equal titles would both map to the first one declared.
     */
    private enum class HomeSection(
        val titleRes: Int,
        val iconRes: Int,
        val tag: String
    ) {
        INFO(R.string.nav_info, R.drawable.ic_information, "home:info"),
        TV(R.string.nav_tv, R.drawable.ic_tv, "home:tv"),
        MOVIES(R.string.nav_movies, R.drawable.ic_movies, "home:movies"),
        SERIES(R.string.nav_series, R.drawable.ic_series, "home:series"),
        FAVORITES(R.string.nav_favorites, R.drawable.ic_favorites, "home:favorites"),
        SEARCH(R.string.nav_search, R.drawable.ic_search, "home:search"),
        SETTINGS(R.string.nav_settings, R.drawable.ic_settings, "home:settings")
    }

    private lateinit var binding: ActivityHomeBinding
    private lateinit var menuAdapter: MenuAdapter

    /**
     * The section the user navigated to. It is set before the posted transaction runs, so it can
     * lead the visible fragment until commit. It is rebuilt from the active fragment if the
     * transaction fails or the host is finishing.
     */
    private var currentSection = HomeSection.INFO
    private var menuCollapsed = false
    /**
     * True from navigateTo's decision to switch until the commit callback or a failure path clears
     * it. While set, further navigateTo calls are dropped and setMainMenuCollapsed ignores
     * collapse requests.
     */
    private var navigationInProgress = false
    private var exitDialog: AlertDialog? = null
    /**
     * Incremented on every applyMenuAppearance call; delayed callbacks capture it and act only if
     * no newer appearance change has happened since.
     */
    private var menuAppearanceGeneration = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
        binding = ActivityHomeBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // Making the root focusable in touch mode also makes it focusable, so the requestFocus
        // below on a fresh start can succeed before any menu row is laid out.
        binding.root.isFocusableInTouchMode = true
        if (savedInstanceState == null) {
            binding.root.requestFocus()
        }

        // Restore order: the saved section name, then the section of the fragment the manager
        // restored into the container, then INFO. An unknown saved name falls through to the
        // fragment check.
        val restored = savedInstanceState
            ?.getString(STATE_SECTION)
            ?.let { name -> HomeSection.entries.firstOrNull { it.name == name } }
            ?: sectionFor(supportFragmentManager.findFragmentById(R.id.contentContainer))
            ?: HomeSection.INFO
        currentSection = restored
        // Without a saved flag, the menu starts open only for sections that keep it visible; a
        // restored TV section, for example, starts collapsed.
        menuCollapsed = savedInstanceState?.getBoolean(
            STATE_MENU_COLLAPSED,
            !keepsMainMenuVisible(restored)
        ) ?: !keepsMainMenuVisible(restored)

        setupMainMenu()
        // A fresh start always opens INFO. After recreation the fragment manager has already
        // restored the fragments, so only the highlight and panel state are reapplied, without
        // animation.
        if (savedInstanceState == null) {
            navigateTo(HomeSection.INFO, focusContent = true)
        } else {
            menuAdapter.selectTitle(sectionTitle(currentSection))
            applyMenuAppearance(animate = false)
        }
        observeSyncProgress()
        observeCredentials()
        installGlobalBackHandler()
        // EPG catch-up runs in the activity's lifecycle scope. Cancellation is rethrown so leaving
        // the screen ends the coroutine; any other failure is only logged.
        lifecycleScope.launch {
            runCatching {
                EpgRefreshScheduler.catchUpIfNeeded(this@HomeActivity)
            }.onFailure { error ->
                if (error is CancellationException) throw error
                Log.e(TAG, "EPG startup catch-up failed", error)
            }
        }
    }

    private fun setupMainMenu() {
        // The Exit row has no section and is recognized in onClick by title. If a section title
        // ever equaled this string, that row would open the exit dialog instead of navigating.
        val exitTitle = getString(R.string.nav_exit)
        val items = HomeSection.entries
            .map { MenuItem(sectionTitle(it), it.iconRes) }
            .toMutableList()
            .apply { add(MenuItem(exitTitle, R.drawable.ic_exit)) }

        menuAdapter = MenuAdapter(
            items = items,
            onClick = { item ->
                if (item.title == exitTitle) {
                    showExitConfirmation()
                } else {
                    sectionForTitle(item.title)?.let { navigateTo(it, focusContent = true) }
                }
            },
            onFocus = { _ -> },
            onHold = { item ->
                when (sectionForTitle(item.title)) {
                    HomeSection.TV -> refreshXtreamSection(CatalogType.LIVE, getString(R.string.nav_tv))
                    HomeSection.MOVIES -> refreshXtreamSection(CatalogType.MOVIE, getString(R.string.nav_movies))
                    HomeSection.SERIES -> refreshXtreamSection(CatalogType.SERIES, getString(R.string.nav_series))
                    else -> Unit
                }
            }
        )
        // Item animations are off and the list size is fixed; FOCUS_AFTER_DESCENDANTS lets the
        // rows take focus before the RecyclerView itself.
        binding.leftMenu.apply {
            layoutManager = LinearLayoutManager(this@HomeActivity)
            adapter = menuAdapter
            setHasFixedSize(true)
            itemAnimator = null
            descendantFocusability = ViewGroup.FOCUS_AFTER_DESCENDANTS
        }
    }

    /**
     * Switches the content container to a section's fragment. Re-selecting the section that is
     * already shown skips the transaction and only refreshes highlight, collapse state and focus.
     * Otherwise the transaction is posted to the container, so it runs on a later main-thread
     * message, not inside the calling event.
     */
    private fun navigateTo(section: HomeSection, focusContent: Boolean) {
        // Calls made while a switch is pending are dropped, not queued; two quick menu clicks
        // navigate only to the first.
        if (navigationInProgress) return
        val previousSection = currentSection
        val currentFragment = activeFragment()
        val targetFragment = supportFragmentManager.findFragmentByTag(section.tag)
        // The shortcut applies when the section matches, a fragment is active, and either no
        // tagged fragment exists yet or the tagged one is the active one.
        if (
            section == currentSection &&
            currentFragment != null &&
            (targetFragment == null || currentFragment === targetFragment)
        ) {
            menuAdapter.selectTitle(sectionTitle(section))
            menuCollapsed = !keepsMainMenuVisible(section)
            applyMenuAppearance(animate = true)
            if (focusContent) {
                focusCurrentSection()
            }
            return
        }

        // The flag and currentSection change before the post runs, so the highlight updates at
        // once and overlapping calls are rejected.
        navigationInProgress = true
        currentSection = section
        menuAdapter.selectTitle(sectionTitle(section))

        binding.contentContainer.post {
            // Re-check the lifecycle when the posted transaction runs so a
            // stale post never works against a finishing or destroyed host.
            if (isFinishing || isDestroyed) {
                navigationInProgress = false
                // A dying host gets no transaction; currentSection falls back to the fragment that
                // is actually active, else to the section shown before this call.
                currentSection = sectionFor(activeFragment()) ?: previousSection
                return@post
            }

            val supportManager = supportFragmentManager
            try {
                val oldFragment = activeFragment()
                // Reusing the fragment found by tag keeps one instance per section, with its
                // state, across switches; only the first visit creates it.
                val fragment = supportManager.findFragmentByTag(section.tag)
                    ?: createFragment(section)

                val transaction = supportManager.beginTransaction().setReorderingAllowed(true)
                // Skipped when the target is already the active fragment, so a fragment is never
                // hidden and shown in the same transaction.
                if (oldFragment != null && oldFragment !== fragment) {
                    transaction.hide(oldFragment)
                    transaction.setMaxLifecycle(oldFragment, Lifecycle.State.CREATED)
                }
                // An added fragment only needs showing; a new one is added under the section tag,
                // which later findFragmentByTag lookups rely on.
                if (fragment.isAdded) {
                    transaction.show(fragment)
                } else {
                    transaction.add(R.id.contentContainer, fragment, section.tag)
                }
                // Hidden fragments stay added with their lifecycle capped at
                // CREATED; the visible one becomes the primary navigation
                // fragment and is resumed.
                transaction.setPrimaryNavigationFragment(fragment)
                transaction.setMaxLifecycle(fragment, Lifecycle.State.RESUMED)
                // runOnCommit runs after the transaction has been executed, so focus requests
                // reach the new fragment; the panel update waits one more animation frame.
                transaction.runOnCommit {
                    navigationInProgress = false
                    menuCollapsed = !keepsMainMenuVisible(section)
                    // With focusContent false, focus moves to the menu only for INFO, where the
                    // menu stays open; other sections leave focus where it is.
                    if (focusContent) {
                        focusCurrentSection()
                    } else if (keepsMainMenuVisible(section)) {
                        focusSelectedMenuItem()
                    }
                    binding.mainMenuPanel.postOnAnimation {
                        applyMenuAppearance(animate = true)
                    }
                }
                transaction.commit()
            } catch (error: Throwable) {
                // On a failed transaction, fall back to the section of the
                // visible fragment and open the menu so the user can retry.
                navigationInProgress = false
                currentSection = sectionFor(activeFragment()) ?: previousSection
                menuAdapter.selectTitle(sectionTitle(currentSection))
                Log.e(TAG, "Navigation to ${section.name} failed", error)
                menuCollapsed = false
                applyMenuAppearance(animate = false)
                focusSelectedMenuItem()
            }
        }
    }

    /**
     * The when is exhaustive, so a new section fails to compile until it gets a fragment here;
     * sectionFor has an else branch and would return null for it.
     */
    private fun createFragment(section: HomeSection): Fragment =
        when (section) {
                HomeSection.TV -> TvFragment()
                HomeSection.MOVIES -> MoviesHubFragment()
                HomeSection.SERIES -> SeriesFragment()
                HomeSection.INFO -> InfoFragment()
                HomeSection.FAVORITES -> FavoritesFragment()
                HomeSection.SEARCH -> SearchFragment()
                HomeSection.SETTINGS -> SettingsFragment()
            }

    /**
     * Every navigateTo transaction sets the primary navigation fragment; the container lookup
     * covers states where none is set.
     */
    private fun activeFragment(): Fragment? =
        supportFragmentManager.primaryNavigationFragment
            ?: supportFragmentManager.findFragmentById(R.id.contentContainer)

    /**
     * Maps by fragment class, not by tag; null or any other fragment gives null, which callers
     * replace with a fallback section.
     */
    private fun sectionFor(fragment: Fragment?): HomeSection? =
        when (fragment) {
            is InfoFragment -> HomeSection.INFO
            is TvFragment -> HomeSection.TV
            is MoviesHubFragment -> HomeSection.MOVIES
            is SeriesFragment -> HomeSection.SERIES
            is FavoritesFragment -> HomeSection.FAVORITES
            is SearchFragment -> HomeSection.SEARCH
            is SettingsFragment -> HomeSection.SETTINGS
            else -> null
        }

    /**
     * Menu rows carry only a title and an icon, so the section is recovered by comparing localized
     * titles; a title matching no section, such as Exit, gives null.
     */
    private fun sectionForTitle(title: String): HomeSection? =
        HomeSection.entries.firstOrNull { sectionTitle(it) == title }

    private fun sectionTitle(section: HomeSection): String = getString(section.titleRes)

    /**
     * Opens the menu on the current section's row and focuses it. The 120 ms check retries focus
     * only if no appearance change happened since, the menu is still open, the section normally
     * hides the menu, and the panel has not gained focus yet.
     */
    fun revealMainMenu() {
        menuCollapsed = false
        menuAdapter.selectTitle(sectionTitle(currentSection))
        applyMenuAppearance(animate = true)
        focusSelectedMenuItem()
        // Read after applyMenuAppearance has bumped the counter, so this reveal's own update does
        // not count as a newer change.
        val generation = menuAppearanceGeneration
        binding.mainMenuPanel.postDelayed({
            if (
                generation == menuAppearanceGeneration &&
                !menuCollapsed &&
                !keepsMainMenuVisible(currentSection) &&
                !binding.mainMenuPanel.hasFocus()
            ) {
                focusSelectedMenuItem()
            }
        }, 120L)
    }

    /**
     * Same behavior as revealMainMenu.
     */
    fun returnToMainMenu() {
        revealMainMenu()
    }

    /**
     * Opens or closes the menu on request. A collapse during a pending navigation is ignored,
     * since the commit callback sets the collapsed state itself; opening is always applied, and
     * menu focus is requested only when opening with focusMenu.
     */
    fun setMainMenuCollapsed(collapsed: Boolean, focusMenu: Boolean = false) {
        if (navigationInProgress && collapsed) return
        menuCollapsed = collapsed
        applyMenuAppearance(animate = true)
        if (!collapsed && focusMenu) {
            focusSelectedMenuItem()
        }
    }

    val isMainMenuCollapsed: Boolean get() = menuCollapsed

    /**
     * True when focus is anywhere inside the panel, including any menu row.
     */
    val isMainMenuFocused: Boolean get() = binding.mainMenuPanel.hasFocus()

    /**
     * Brings the panel in line with menuCollapsed, cancelling any running animation first so the
     * newest target wins. Collapsing blocks focus into the panel and slides it left by the menu
     * width; opening restores focusability and slides it back. It always ends by updating the
     * content margin.
     */
    private fun applyMenuAppearance(animate: Boolean) {
        // The panel stays visible in the hierarchy; collapsing only changes its
        // alpha, translation and focusability.
        val generation = ++menuAppearanceGeneration
        // Example: at density 2.0 the 286 dp offset becomes -572 px, the translation the panel
        // ends at when hidden.
        val hiddenTranslation = -MENU_HIDDEN_TRANSLATION_DP * resources.displayMetrics.density
        binding.mainMenuPanel.animate().cancel()
        binding.mainMenuPanel.visibility = View.VISIBLE
        if (menuCollapsed) {
            if (binding.mainMenuPanel.hasFocus()) {
                // Leaving focus in a view that is about to become alpha 0 leaves
                // directional DPAD navigation without an origin. Move it into the
                // active content before the collapse animation starts.
                focusCurrentSection()
            }
            // Blocking descendants keeps DPAD focus searches from landing on invisible menu rows.
            binding.mainMenuPanel.descendantFocusability =
                ViewGroup.FOCUS_BLOCK_DESCENDANTS
            binding.leftMenu.isFocusable = false
            // The hide animation takes 140 ms; the forced final state below follows at 180 ms,
            // after the animation should have ended.
            if (animate) {
                binding.mainMenuPanel.animate()
                    .alpha(0f)
                    .translationX(hiddenTranslation)
                    .setDuration(140L)
                    .start()
                // Complete the transition independently of view-animator cancellation
                // details. If the menu was revealed again before this fires, its newer
                // generation prevents the stale hide operation from winning.
                binding.mainMenuPanel.postDelayed({
                    if (generation == menuAppearanceGeneration && menuCollapsed) {
                        binding.mainMenuPanel.animate().cancel()
                        binding.mainMenuPanel.alpha = 0f
                        binding.mainMenuPanel.translationX = hiddenTranslation
                    }
                }, 180L)
            } else {
                binding.mainMenuPanel.alpha = 0f
                binding.mainMenuPanel.translationX = hiddenTranslation
            }
        } else {
            binding.mainMenuPanel.descendantFocusability =
                ViewGroup.FOCUS_AFTER_DESCENDANTS
            binding.leftMenu.isFocusable = true
            // Opening has no delayed completion step, unlike the hide path.
            if (animate) {
                binding.mainMenuPanel.animate()
                    .alpha(1f)
                    .translationX(0f)
                    .setDuration(160L)
                    .start()
            } else {
                binding.mainMenuPanel.alpha = 1f
                binding.mainMenuPanel.translationX = 0f
            }
        }
        updateContentInset()
    }

    /**
     * Shifts the content right by the menu width only while INFO shows the open menu, so the two
     * sit side by side; in every other case the start margin is 0. Example: density 1.5 gives a
     * margin of 429 px.
     */
    private fun updateContentInset() {
        val container = binding.contentContainer
        val params = container.layoutParams as FrameLayout.LayoutParams
        val desired = if (
            keepsMainMenuVisible(currentSection) &&
            !menuCollapsed
        ) {
            (MENU_HIDDEN_TRANSLATION_DP * resources.displayMetrics.density).toInt()
        } else {
            0
        }
        // Layout params are reassigned only on change, so repeated appearance updates do not
        // request a relayout each time.
        if (params.marginStart != desired) {
            params.marginStart = desired
            container.layoutParams = params
        }
    }

    /**
     * Focuses the highlighted row in two posts: the first scrolls it into view, the second runs
     * later so its view holder can exist by then. If it still has none, the RecyclerView itself
     * takes focus.
     */
    private fun focusSelectedMenuItem() {
        binding.leftMenu.post {
            val position = menuAdapter.selectedPosition()
            binding.leftMenu.scrollToPosition(position)
            binding.leftMenu.post {
                (binding.leftMenu.findViewHolderForAdapterPosition(position)?.itemView
                    ?: binding.leftMenu).requestFocus()
            }
        }
    }

    /**
     * Moves focus into the active fragment, preferring a known view per section looked up by id,
     * and returns whether any request succeeded; it returns false while no fragment or fragment
     * view exists.
     */
    private fun focusCurrentSection(): Boolean {
        val fragment = activeFragment() ?: return false
        val root = fragment.view ?: return false
        val preferred = when (currentSection) {
            HomeSection.TV -> root.findViewById<View?>(R.id.rvLeft)
            HomeSection.MOVIES, HomeSection.SERIES, HomeSection.FAVORITES ->
                root.findViewById<View?>(R.id.rvRight)
            HomeSection.INFO -> root.findViewById<View?>(R.id.infoScroll)
            HomeSection.SEARCH -> root.findViewById<View?>(R.id.btnSearchTv)
            HomeSection.SETTINGS -> root.findViewById<View?>(R.id.settingsNav)
        }
        // Fall back to the fragment root, then to the next focusable view.
        return preferred?.requestFocus() == true ||
            root.requestFocus() ||
            root.focusSearch(View.FOCUS_FORWARD)?.requestFocus() == true
    }

    /**
     * This always-enabled callback handles Back itself rather than letting the activity finish
     * directly. HomeNavigationPolicy picks revealing the menu, returning to content or asking to
     * exit, from the collapsed flag and whether the section keeps the menu.
     */
    private fun installGlobalBackHandler() {
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                when (
                    HomeNavigationPolicy.backAction(
                        menuCollapsed,
                        keepsMainMenuVisible(currentSection)
                    )
                ) {
                    HomeNavigationPolicy.BackAction.REVEAL_MENU -> revealMainMenu()
                    // Collapses the menu and sends focus back into the section's content.
                    HomeNavigationPolicy.BackAction.RETURN_TO_CONTENT -> {
                        menuCollapsed = true
                        applyMenuAppearance(animate = true)
                        focusCurrentSection()
                    }
                    HomeNavigationPolicy.BackAction.EXIT_APP -> showExitConfirmation()
                }
            }
        })
    }

    /**
     * Shows at most one exit dialog at a time and none on a finishing host. Cancel starts focused;
     * confirming finishes and removes the task, and any dismissal clears the reference and puts
     * focus back on the menu.
     */
    private fun showExitConfirmation() {
        if (isFinishing || isDestroyed || exitDialog?.isShowing == true) return
        val dialog = AlertDialog.Builder(this)
            .setTitle(R.string.exit_dialog_title)
            .setMessage(R.string.exit_dialog_message)
            .setPositiveButton(R.string.action_exit) { _, _ -> finishAndRemoveTask() }
            .setNegativeButton(R.string.action_cancel, null)
            .create()
        dialog.setOnShowListener {
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).requestFocus()
        }
        dialog.setOnDismissListener {
            exitDialog = null
            if (!isFinishing && !isDestroyed) {
                focusSelectedMenuItem()
            }
        }
        exitDialog = dialog
        dialog.show()
    }

    /**
     * Intercepts key-down events before normal dispatch, in order: Info scroll escape, RIGHT in
     * the open menu, then LEFT out of Settings. Events consumed here never reach the focused view;
     * key-up and all other events go to the default dispatch.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // LEFT or Back while the Info scroll view has focus reveals the main menu.
        if (
            event.action == KeyEvent.ACTION_DOWN &&
            (RemoteKey.isLeft(event.keyCode) || RemoteKey.isBack(event.keyCode)) &&
            currentSection == HomeSection.INFO
        ) {
            // Only focus on the Info scroll view itself counts; LEFT or Back from other Info views
            // passes on.
            val infoScrollFocused = currentFocus?.id == R.id.infoScroll
            if (infoScrollFocused) {
                revealMainMenu()
                return true
            }
        }
        // RIGHT inside the open menu is always consumed; the navigation policy
        // decides whether it moves focus into the current section's content.
        if (
            event.action == KeyEvent.ACTION_DOWN &&
            RemoteKey.isRight(event.keyCode) &&
            !menuCollapsed
        ) {
            // findFocus checks the RecyclerView and its rows, so focus elsewhere in the panel does
            // not count.
            val menuHasFocus = binding.leftMenu.findFocus() != null
            if (menuHasFocus) {
                // True when the adapter's selected row title maps to the section currently shown.
                val selectedIsCurrent = sectionForTitle(
                    menuAdapter.selectedTitle()
                ) == currentSection
                when (
                    HomeNavigationPolicy.mainMenuAction(
                        trigger = HomeNavigationPolicy.MainMenuTrigger.RIGHT,
                        selectedIsCurrentSection = selectedIsCurrent
                    )
                ) {
                    HomeNavigationPolicy.MainMenuAction.ENTER_CURRENT_CONTENT -> {
                        // INFO keeps the menu open beside its content; other sections collapse it
                        // before focus moves in.
                        if (!keepsMainMenuVisible(currentSection)) {
                            menuCollapsed = true
                            applyMenuAppearance(animate = true)
                        }
                        focusCurrentSection()
                    }
                    // These outcomes leave focus unchanged, but the key is still consumed below.
                    HomeNavigationPolicy.MainMenuAction.OPEN_HIGHLIGHTED -> Unit
                    HomeNavigationPolicy.MainMenuAction.KEEP_MENU -> Unit
                }
                return true
            }
        }

        // In Settings, LEFT stays inside Settings while a focus target lies
        // further left. The global menu is revealed only when there is no
        // such target.
        if (
            event.action == KeyEvent.ACTION_DOWN &&
            RemoteKey.isLeft(event.keyCode) &&
            menuCollapsed &&
            currentSection == HomeSection.SETTINGS &&
            shouldRevealMenuFromSettings()
        ) {
            revealMainMenu()
            return true
        }

        return super.dispatchKeyEvent(event)
    }

    /**
     * Returns true when LEFT has nowhere to go inside the screen: no focused view, no left target,
     * the target is the source, or the target's left edge is not left of the source's. Example:
     * source at x=600 and target at x=200 stays in Settings; a target at x=600 or more reveals the
     * menu.
     */
    private fun shouldRevealMenuFromSettings(): Boolean {
        val source = currentFocus ?: return true
        val target = source.focusSearch(View.FOCUS_LEFT) ?: return true
        if (target === source) return true
        val sourceLocation = IntArray(2)
        val targetLocation = IntArray(2)
        source.getLocationOnScreen(sourceLocation)
        target.getLocationOnScreen(targetLocation)
        // A target further left keeps navigation within Settings.
        return targetLocation[0] >= sourceLocation[0]
    }

    // Only the Info section keeps the main menu open beside its content.
    private fun keepsMainMenuVisible(section: HomeSection): Boolean =
        section == HomeSection.INFO

    /**
     * Polls the stored sync progress every 700 ms until the activity is destroyed, including while
     * it is stopped. When inactive the panel is hidden and its texts are left as they were.
     */
    private fun observeSyncProgress() {
        lifecycleScope.launch {
            while (true) {
                val progress = SyncProgressStore.read(this@HomeActivity)
                binding.syncProgressPanel.visibility =
                    if (progress.active) View.VISIBLE else View.GONE
                if (progress.active) {
                    binding.syncProgressTitle.text = progress.title
                    binding.syncProgressDetail.text = progress.detail
                    // Example: done 3 of total 12 shows 3/12; without a count the bar turns
                    // indeterminate and a working text is shown.
                    binding.syncProgressCount.text =
                        if (progress.hasCount) {
                            "${progress.done}/${progress.total}"
                        } else {
                            uiText(this@HomeActivity, R.string.runtime_working_ellipsis)
                        }
                    binding.syncProgressBar.isIndeterminate = !progress.hasCount
                    if (progress.hasCount) {
                        // The bar uses a 0 to 1000 scale to match progressPermille, so 250 fills a
                        // quarter.
                        binding.syncProgressBar.max = 1_000
                        binding.syncProgressBar.progress = progress.progressPermille
                    }
                }
                delay(700)
            }
        }
    }

    /**
     * collectLatest cancels a still-running handler when newer credentials arrive, so only the
     * latest value updates the notice.
     */
    private fun observeCredentials() {
        lifecycleScope.launch {
            AppPrefs.credsFlow(this@HomeActivity).collectLatest { creds ->
                credentialsChanged(this@HomeActivity, creds)
            }
        }
    }

    /** Shows the missing-credentials notice while no provider account is active. */
    private suspend fun credentialsChanged(context: Context, creds: XtreamCreds?) {
        binding.tvMissingCreds.visibility = if (creds == null) View.VISIBLE else View.GONE
    }

    /**
     * Runs a manual refresh for a held menu row. It reads the current credentials once and stops
     * with a toast if there are none, then refreshes categories. LIVE also refreshes the last
     * saved TV category, while MOVIE and SERIES start a forced provider bootstrap. The outcome is
     * shown by toast, a failure with its message or a generic text.
     */
    private fun refreshXtreamSection(type: CatalogType, sectionLabel: String) {
        lifecycleScope.launch {
            val creds = AppPrefs.credsFlow(this@HomeActivity).first() ?: run {
                DeltaToast.show(
                    this@HomeActivity,
                    uiText(this@HomeActivity, R.string.runtime_xtream_credentials_are_missing_939c3932),
                    longDuration = false
                )
                return@launch
            }
            DeltaToast.show(
                this@HomeActivity,
                uiText(this@HomeActivity, R.string.runtime_refreshing_value_8aaf9035, sectionLabel),
                longDuration = false
            )
            runCatching {
                val repository = ServiceLocator.getCatalogRepository(this@HomeActivity, creds)
                repository.refreshCategories()
                when (type) {
                    CatalogType.LIVE -> {
                        // Example: a stored value of " 42 " trims to 42 and is refreshed; blank,
                        // non-numeric, 0 or negative values skip the category refresh.
                        val configuredTab = AppPrefs.lastTvCategoryFlow(this@HomeActivity).first().trim()
                        val selectedCategory = configuredTab.toLongOrNull()
                        if (selectedCategory != null && selectedCategory > 0L) {
                            repository.refreshLiveCategory(selectedCategory)
                        }
                    }
                    CatalogType.MOVIE,
                    CatalogType.SERIES -> SyncScheduler.runProviderBootstrap(this@HomeActivity, force = true)
                }
            }.onSuccess {
                // LIVE and the other types report success with different messages.
                val message = if (type == CatalogType.LIVE) {
                    uiText(this@HomeActivity, R.string.runtime_value_refreshed, sectionLabel)
                } else {
                    uiText(this@HomeActivity, R.string.runtime_value_refresh_running_background, sectionLabel)
                }
                DeltaToast.show(this@HomeActivity, message, longDuration = false)
            }.onFailure { error ->
                // A cancelled refresh (the screen closed) is not a failure: it ends the coroutine.
                if (error is CancellationException) throw error
                DeltaToast.show(
                    this@HomeActivity,
                    uiText(
                        this@HomeActivity,
                        R.string.runtime_refresh_failed_value_81f7f02a,
                        error.message ?: uiText(this@HomeActivity, R.string.runtime_unknown_error_af6321ca)
                    ),
                    longDuration = true
                )
            }
        }
    }

    /**
     * Entry points for other callers; each opens its section and moves focus into the content, and
     * is dropped while another navigation is pending.
     */
    fun openInfo() = navigateTo(HomeSection.INFO, focusContent = true)
    fun openTv() = navigateTo(HomeSection.TV, focusContent = true)
    fun openMovies() = navigateTo(HomeSection.MOVIES, focusContent = true)
    fun openSeries() = navigateTo(HomeSection.SERIES, focusContent = true)
    fun openFavorites() = navigateTo(HomeSection.FAVORITES, focusContent = true)
    fun openSearch() = navigateTo(HomeSection.SEARCH, focusContent = true)
    fun openSettings() = navigateTo(HomeSection.SETTINGS, focusContent = true)

    /**
     * Saves the section and collapse flag that onCreate reads back. A navigation that has not
     * committed yet is saved as its target section, because currentSection changes before the
     * commit.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        outState.putString(STATE_SECTION, currentSection.name)
        outState.putBoolean(STATE_MENU_COLLAPSED, menuCollapsed)
        super.onSaveInstanceState(outState)
    }

    /**
     * Closes the exit dialog so no window outlives the activity, and stops the panel animation
     * before teardown.
     */
    override fun onDestroy() {
        exitDialog?.dismiss()
        exitDialog = null
        binding.mainMenuPanel.animate().cancel()
        super.onDestroy()
    }

    private companion object {
        private const val TAG = "HomeActivity"
        /**
         * Menu width in dp, used both as the hide offset and as the INFO content margin.
         */
        private const val MENU_HIDDEN_TRANSLATION_DP = 286f
        private const val STATE_SECTION = "home.section"
        private const val STATE_MENU_COLLAPSED = "home.menu.collapsed"
    }
}
