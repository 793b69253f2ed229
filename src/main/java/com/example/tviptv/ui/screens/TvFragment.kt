/*
 * Runs a two-pane live TV screen: categories load into the left list each time the fragment
 * starts, and choosing one loads its channels into the right list, first plain and then again with
 * now/next guide lines. One job per pane is cancelled before each reload, so only the latest
 * category's channels appear. The chosen category is saved as the last TV category, and
 * TvFocusMemory records the played channel so its row can be marked on return. Channel rows carry
 * LibraryItem payloads; play, the actions dialog, Multiview and the guide all find a row by
 * position, and play and Multiview pass the whole list so the player can switch channels.
 */
package com.example.tviptv.ui.screens

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.example.tviptv.AppPrefs
import com.example.tviptv.R
import com.example.tviptv.ServiceLocator
import com.example.tviptv.databinding.FragmentTwoPaneBinding
import com.example.tviptv.db.CatalogType
import com.example.tviptv.epg.EpgReminder
import com.example.tviptv.epg.EpgReminderScheduler
import com.example.tviptv.faza3.ItemActionDialog
import com.example.tviptv.faza3.ItemKind
import com.example.tviptv.faza3.NameStore
import com.example.tviptv.faza3.TvItem
import com.example.tviptv.faza3.TvSort
import com.example.tviptv.faza3.TvSortMode
import com.example.tviptv.faza3.UserLists
import com.example.tviptv.library.ContentType
import com.example.tviptv.library.LibraryItem
import com.example.tviptv.live.DvrScheduler
import com.example.tviptv.localization.uiText
import com.example.tviptv.prefs.XtreamCreds
import com.example.tviptv.ui.LivePlaybackSessionStore
import com.example.tviptv.ui.MultiviewActivity
import com.example.tviptv.ui.PlayerActivity
import com.example.tviptv.ui.util.DeltaToast
import com.example.tviptv.ui.util.EpgProgramDialog
import com.example.tviptv.ui.util.EpgTimeOffsetDialog
import com.example.tviptv.util.TvFocusMemory
import com.example.tviptv.xtream.EpgListing
import com.example.tviptv.xtream.EpgTimeFormatter
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * Home's TV section: the provider's live categories (as the TV whitelist allows) on the left, the
 * chosen category's channels on the right with the now/next guide line when Settings shows EPG.
 * OK plays a channel with the category's list for zapping; holding OK opens the channel actions
 * (guide, Multiview, favourites, pin, hide, rename).
 */
class TvFragment : Fragment() {
    /**
     * Null outside onCreateView and onDestroyView; every coroutine step checks it before touching
     * views.
     */
    private var _binding: FragmentTwoPaneBinding? = null
    private val categoryAdapter = CategoryAdapter(onClick = { openCategory(it) })
    private val channelAdapter = SimpleRowAdapter(::play, ::showActions)
    /**
     * The category on the right; kept across onStart reloads and used by retry and by the actions'
     * refresh.
     */
    private var category: LeftPaneItem? = null
    private var categoriesJob: Job? = null
    private var channelsJob: Job? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val b = FragmentTwoPaneBinding.inflate(inflater, container, false)
        _binding = b
        return b.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val b = _binding ?: return
        b.heroContainer.isVisible = false
        b.etSearch.isVisible = false
        b.tvSectionHeading.text = uiText(R.string.nav_tv)
        b.rvLeft.layoutManager = LinearLayoutManager(view.context)
        b.rvLeft.adapter = categoryAdapter
        b.rvRight.layoutManager = LinearLayoutManager(view.context)
        b.rvRight.adapter = channelAdapter
        // Retry reloads the current category if there is one, otherwise the category list.
        b.btnContentRetry.setOnClickListener { category?.let(::openCategory) ?: loadCategories() }
    }

    /** Home keeps the view of a hidden section: the categories are read again each time it shows. */
    override fun onStart() {
        super.onStart()
        loadCategories()
    }

    override fun onDestroyView() {
        _binding = null
        // Cleared so the next view has no stale category and loadCategories picks one afresh.
        category = null
        super.onDestroyView()
    }

    /**
     * Null credentials also put the right pane into an error state, so callers only need to
     * return.
     */
    private suspend fun creds(): XtreamCreds? = AppPrefs.credsFlow(requireContext()).first().also {
        if (it == null) showState(uiText(R.string.runtime_unable_to_load), uiText(R.string.runtime_xtream_credentials_are_missing_939c3932))
    }

    private fun loadCategories() {
        // A new start cancels a category load still in progress.
        categoriesJob?.cancel()
        categoriesJob = viewLifecycleOwner.lifecycleScope.launch {
            val ctx = requireContext()
            val creds = creds() ?: return@launch
            val categories = try {
                ServiceLocator.getCatalogRepository(ctx, creds).listCategories(CatalogType.LIVE)
            } catch (e: CancellationException) {
                // Cancellation is rethrown so a cancelled load ends quietly instead of showing an
                // error.
                throw e
            } catch (e: Throwable) {
                showState(uiText(R.string.runtime_unable_to_load), e.message.orEmpty(), retry = true)
                return@launch
            }
            // Ids stay strings here; openCategory ignores any that do not parse as Long.
            val items = categories.map { LeftPaneItem(it.categoryId, it.categoryName, LeftPaneItem.Kind.CATEGORY) }
            categoryAdapter.submit(items)
            if (items.isEmpty()) {
                showState(uiText(R.string.runtime_nothing_here_yet), "", retry = true)
                return@launch
            }
            // The shown category stays while it is listed; else the last one chosen, else the first.
            if (items.none { it.id == category?.id }) {
                // For example, if the saved id is "12" and it is listed, category 12 opens;
                // otherwise the first category does.
                val last = AppPrefs.lastTvCategoryFlow(ctx).first()
                openCategory(items.firstOrNull { it.id == last } ?: items.first())
            }
        }
    }

    private fun openCategory(category: LeftPaneItem) {
        // A non-numeric id returns before anything changes, leaving the previous category active.
        val id = category.id.toLongOrNull() ?: return
        this.category = category
        categoryAdapter.setActive(category.id)
        // Cancelling the earlier channel load keeps a slower category from replacing this one.
        channelsJob?.cancel()
        channelsJob = viewLifecycleOwner.lifecycleScope.launch {
            val ctx = requireContext()
            val b = _binding ?: return@launch
            b.tvChannelListHeader.text = category.title
            // Saved before loading, so the choice persists even if loading the channels fails.
            AppPrefs.setLastTvCategory(ctx, category.id)
            val creds = creds() ?: return@launch
            showState(uiText(R.string.runtime_loading_8f26c652), "", progress = true)
            val catalog = ServiceLocator.getCatalogRepository(ctx, creds)
            val channels = try {
                // Marked as used before fetching; a failure of either call shows the retry state.
                catalog.markCategoryUsed(CatalogType.LIVE, id)
                catalog.liveChannels(id)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                showState(uiText(R.string.runtime_unable_to_load), e.message.orEmpty(), retry = true)
                return@launch
            }
            // Hidden channels drop out; pinned, then favourite ones lead, else the provider's order.
            val byId = channels.associateBy { it.id }
            val sorted = TvSort.apply(
                ctx,
                channels.mapIndexed { index, item -> TvItem(item.id, item.title, category.id, index) },
                TvSortMode.ORIGINAL,
            ).mapNotNull { byId[it.id] }
            if (sorted.isEmpty()) {
                showState(uiText(R.string.runtime_nothing_here_yet), "")
                return@launch
            }
            // Channels show at once without guide text; the guide pass below submits the same list
            // again with subtitles.
            submitChannels(sorted, emptyMap())
            // With the guide turned off in Settings, the plain list is final.
            if (!AppPrefs.tvShowEpgFlow(ctx).first()) return@launch
            val epg = ServiceLocator.getUnifiedEpgRepository(ctx, creds)
            val offset = AppPrefs.epgTimeShiftMinutesFlow(ctx).first()
            val noTitle = uiText(R.string.runtime_no_title_parentheses)
            val now = System.currentTimeMillis()
            // One listing request per channel, run in turn; a channel whose request fails gets no
            // guide line.
            val guide = sorted.associate { item ->
                // The listings start two hours back: the line shows the programme running now and the next.
                val nowNext = runCatching { epg.listings(item.id, item.title) }.getOrDefault(emptyList())
                    .filterNot { listing -> EpgTimeFormatter.endMs(listing)?.let { it + offset * 60_000L <= now } == true }
                    .take(2)
                // Up to two lines joined by a bullet; a channel with none gets an empty string,
                // which submitChannels turns into no subtitle.
                item.id to nowNext.joinToString("  •  ") { EpgTimeFormatter.dialogLine(it, offset, noTitle) }
            }
            submitChannels(sorted, guide)
        }
    }

    private fun submitChannels(channels: List<LibraryItem>, guide: Map<Long, String>) {
        val b = _binding ?: return
        val ctx = b.root.context
        // The remembered channel counts only when it was saved under this category.
        val remembered = TvFocusMemory.read(ctx, FOCUS_SCOPE).takeIf { it.sectionId == category?.id }
        val rows = channels.map { item ->
            RowItem(
                title = NameStore.displayTitle(ctx, ItemKind.TV, item.id, item.title),
                subtitle = guide[item.id]?.takeIf { it.isNotBlank() },
                payload = item,
                selected = item.key == remembered?.itemKey,
            )
        }
        // A focused row keeps its place when the guide lines replace the rows.
        val focused = b.rvRight.focusedChild?.let { b.rvRight.getChildAdapterPosition(it) } ?: RecyclerView.NO_POSITION
        channelAdapter.submitList(rows) {
            // A focused row wins; otherwise the list scrolls to the remembered channel without
            // taking focus.
            val target = if (focused >= 0) focused else rows.indexOfFirst { it.selected }
            if (target >= 0) {
                b.rvRight.scrollToPosition(target)
                // Posted so the row's view holder exists after the scroll before focus is
                // requested.
                if (focused >= 0) b.rvRight.post { b.rvRight.findViewHolderForAdapterPosition(target)?.itemView?.requestFocus() }
            }
        }
        b.contentStatePanel.isVisible = false
        b.rvRight.isVisible = true
    }

    private fun showState(title: String, message: String, retry: Boolean = false, progress: Boolean = false) {
        val b = _binding ?: return
        // INVISIBLE keeps the list's layout space while the state panel shows.
        b.rvRight.visibility = View.INVISIBLE
        b.contentStatePanel.isVisible = true
        b.contentStateProgress.isVisible = progress
        b.contentStateTitle.text = title
        b.contentStateMessage.text = message
        b.btnContentRetry.isVisible = retry
    }

    private fun channelAt(position: Int): Pair<LibraryItem, String>? {
        val row = channelAdapter.getOrNull(position) ?: return null
        // Pairs the item with the row's display title, which may be a renamed one.
        return (row.payload as? LibraryItem ?: return null) to row.title
    }

    private fun play(position: Int) {
        val (item, title) = channelAt(position) ?: return
        val ctx = requireContext()
        viewLifecycleOwner.lifecycleScope.launch {
            val creds = creds() ?: return@launch
            val url = try {
                // The stream URL is fetched first; on failure a toast shows and nothing is saved
                // or opened.
                ServiceLocator.getXtreamRepository(ctx, creds).liveUrl(item.id)
            } catch (e: CancellationException) {
                throw e
            } catch (_: Throwable) {
                DeltaToast.show(ctx, uiText(R.string.runtime_channel_unavailable_72fec1df))
                return@launch
            }
            // Saved so that returning to this category marks the played channel.
            TvFocusMemory.save(ctx, FOCUS_SCOPE, category?.id.orEmpty(), item.key, position)
            val rows = channelAdapter.currentList
            startActivity(
                Intent(ctx, PlayerActivity::class.java)
                    .putExtra(PlayerActivity.EXTRA_URL, url)
                    .putExtra(PlayerActivity.EXTRA_TITLE, title)
                    .putExtra(PlayerActivity.EXTRA_CONTENT_TYPE, ContentType.LIVE.name)
                    .putExtra(PlayerActivity.EXTRA_CONTENT_ID, item.id)
                    .putExtra(PlayerActivity.EXTRA_CONTENT_KEY, item.key)
                    .putExtra(PlayerActivity.EXTRA_LIVE_IDS, rows.map { (it.payload as LibraryItem).id }.toLongArray())
                    .putExtra(PlayerActivity.EXTRA_LIVE_TITLES, rows.map { it.title }.toTypedArray())
                    .putExtra(PlayerActivity.EXTRA_LIVE_INDEX, position),
            )
        }
    }

    private fun showActions(position: Int) {
        val (item, title) = channelAt(position) ?: return
        ItemActionDialog.show(
            requireContext(),
            ItemKind.TV,
            item.id,
            item.title,
            onPlay = { play(position) },
            onInfo = { showGuide(item, title) },
            onChanged = {
                viewLifecycleOwner.lifecycleScope.launch {
                    // Favorites lists the catalog's favourite channels.
                    val ctx = requireContext()
                    val creds = creds() ?: return@launch
                    // Sets the catalog's favourite flag from UserLists, then reloads the category
                    // so other changes made in the dialog show.
                    ServiceLocator.getCatalogRepository(ctx, creds).setLiveFavorite(item.id, UserLists.isFavorite(ctx, ItemKind.TV, item.id))
                    category?.let(::openCategory)
                }
            },
            onMultiview = { openMultiview(position) },
        )
    }

    private fun openMultiview(position: Int) {
        val rows = channelAdapter.currentList
        // The channel list goes into LivePlaybackSessionStore; only the returned session handle
        // travels in the intent.
        val session = LivePlaybackSessionStore.put(
            rows.map { (it.payload as LibraryItem).id }.toLongArray(),
            rows.map { it.title }.toTypedArray(),
            position,
            null,
        )
        startActivity(Intent(requireContext(), MultiviewActivity::class.java).putExtra(MultiviewActivity.EXTRA_SESSION, session))
    }

    private fun showGuide(item: LibraryItem, title: String) {
        val ctx = requireContext()
        viewLifecycleOwner.lifecycleScope.launch {
            val creds = creds() ?: return@launch
            val listings = try {
                ServiceLocator.getUnifiedEpgRepository(ctx, creds).listings(item.id, item.title)
            } catch (e: CancellationException) {
                throw e
            } catch (_: Throwable) {
                DeltaToast.show(ctx, uiText(R.string.runtime_epg_unavailable_6a839c12))
                return@launch
            }
            // The offset is read once and used for both the dialog and the chosen programme.
            val offset = AppPrefs.epgTimeShiftMinutesFlow(ctx).first()
            EpgProgramDialog.show(
                ctx,
                title,
                listings,
                offset,
                onProgram = { showProgramme(item, title, it, offset) },
                onOffset = {
                    EpgTimeOffsetDialog.show(ctx, offset) { minutes ->
                        viewLifecycleOwner.lifecycleScope.launch {
                            // The new offset is saved before the guide opens again with it.
                            AppPrefs.setEpgTimeShiftMinutes(ctx, minutes)
                            showGuide(item, title)
                        }
                    }
                },
            )
        }
    }

    /** A programme offers a reminder and, when recording is on, a recording; times include the EPG offset. */
    private fun showProgramme(item: LibraryItem, channelTitle: String, listing: EpgListing, offsetMinutes: Int) {
        val ctx = requireContext()
        // Minutes to milliseconds: an offset of -30 gives -1_800_000.
        val shift = offsetMinutes * 60_000L
        // A listing without a start opens no dialog.
        val start = EpgTimeFormatter.startMs(listing)?.plus(shift) ?: return
        // A listing without an end is treated as ending at its start.
        val end = EpgTimeFormatter.endMs(listing)?.plus(shift) ?: start
        val programme = listing.title?.trim().orEmpty().ifBlank { uiText(R.string.runtime_no_title_parentheses) }
        viewLifecycleOwner.lifecycleScope.launch {
            val actions = mutableListOf<Pair<String, () -> Unit>>(
                uiText(R.string.epg_set_reminder) to {
                    EpgReminderScheduler.add(ctx, EpgReminder(item.id, channelTitle, programme, start, end))
                    DeltaToast.show(ctx, uiText(R.string.epg_reminder_set))
                },
            )
            // Record appears only when the DVR setting is on at the moment the dialog opens.
            if (AppPrefs.dvrEnabledFlow(ctx).first()) {
                actions += uiText(R.string.dvr_record) to {
                    viewLifecycleOwner.lifecycleScope.launch {
                        val creds = creds() ?: return@launch
                        // The URL is fetched when Record is chosen; a failure shows a toast and
                        // schedules nothing.
                        runCatching { ServiceLocator.getXtreamRepository(ctx, creds).liveUrl(item.id) }
                            .onSuccess { url ->
                                DvrScheduler.schedule(ctx, item.id, channelTitle, programme, start, end, url)
                                DeltaToast.show(ctx, uiText(R.string.dvr_recording_scheduled))
                            }
                            .onFailure { DeltaToast.show(ctx, uiText(R.string.runtime_channel_unavailable_72fec1df)) }
                    }
                }
            }
            AlertDialog.Builder(ctx)
                .setTitle(programme)
                .setItems(actions.map { it.first }.toTypedArray()) { _, which -> actions[which].second() }
                .show()
        }
    }

    private companion object {
        /**
         * Scope key under which TvFocusMemory stores the last played channel.
         */
        const val FOCUS_SCOPE = "tv_channels"
    }
}
