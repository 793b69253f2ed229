/*
 * Builds the Series hub from locally stored data in a fixed order: favourites, each allowed cloud
 * rail, all recent series, then categories, with empty rows left out. loadHome shows a loading
 * status, runs loadHomeSections, and in a separate coroutine hides that status after 1.5 seconds
 * unless it has changed. loadHomeSections refreshes provider categories, shows the sections, syncs
 * discovery rails, then rebuilds and shows them again; failures of either network step are logged
 * and do not end the load. openItem first resolves a cloud title to a provider series, then opens
 * its episodes and records it as recent.
 */
package com.example.tviptv.ui.screens

import android.content.Intent
import android.util.Log
import androidx.core.view.isVisible
import androidx.lifecycle.lifecycleScope
import com.example.tviptv.R
import com.example.tviptv.catalog.CatalogRepository
import com.example.tviptv.cloud.CloudRailRepository
import com.example.tviptv.db.CatalogType
import com.example.tviptv.library.ContentType
import com.example.tviptv.library.LibraryItem
import com.example.tviptv.library.LibraryStore
import com.example.tviptv.localization.uiText
import com.example.tviptv.ui.EpisodesActivity
import com.example.tviptv.ui.SeriesSectionActivity
import com.example.tviptv.util.RenameStore
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Home's Series section: the series twin of MoviesHubFragment; a series opens its episodes, a
 * rail, list or category opens SeriesSectionActivity with the matching kind.
 */
class SeriesFragment : RailHubFragment() {

    override val contentType = ContentType.SERIES
    override val headingRes = R.string.runtime_series_label
    override val sectionActivity: Class<*> = SeriesSectionActivity::class.java

    /**
     * Last non-empty sections built; if it is still empty after both builds, the empty list is
     * submitted once.
     */
    private var currentSections: List<RailSection> = emptyList()

    override suspend fun loadHome(catalog: CatalogRepository) {
        val message = uiText(requireContext(), R.string.runtime_loading_8f26c652)
        showStatus(message)
        loadHomeSections(catalog)
        // Launched separately so loadHome does not wait out the delay.
        viewLifecycleOwner.lifecycleScope.launch { showCategoryLoadStatusAfterDelay(1_500L, message) }
    }

    suspend fun buildLocalSeriesSections(catalog: CatalogRepository): List<RailSection> {
        // A detached fragment has no context and yields no sections.
        val ctx = context ?: return emptyList()
        return buildList {
            favoritesSection()?.let { add(it) }
            catalog.allowedCloudSeriesRailKeys().forEach { key ->
                val items = catalog.cloudSeriesRailItems(key, limit = 200)
                if (items.isNotEmpty()) add(RailSection(key, CloudRailRepository.railTitle(ctx, "series", key), items))
            }
            val recent = catalog.seriesPreviewRecentAll(limit = 200)
            // KEY_ALL and KEY_CATEGORIES name what "show all" opens for these rows.
            if (recent.isNotEmpty()) add(RailSection(KEY_ALL, uiText(ctx, R.string.runtime_all_series), recent))
            val tiles = catalog.categoryTiles(CatalogType.SERIES, limit = 200)
            if (tiles.isNotEmpty()) add(RailSection(KEY_CATEGORIES, uiText(ctx, R.string.runtime_series_categories), tiles))
        }
    }

    override fun openItem(item: LibraryItem) {
        if (CloudRailRepository.isCloudItem(item)) {
            // The chosen provider variant goes back through openItem.
            chooseProviderVariant(item, { it.findSeriesVariantsForCloudTitleSmart(item) }) { openItem(it) }
            return
        }
        // The episodes screen opens only when withAccess runs this block.
        withAccess(item) {
            val ctx = requireActivity()
            startActivity(
                Intent(ctx, EpisodesActivity::class.java)
                    .putExtra("extra_series_id", item.id)
                    .putExtra("extra_series_title", RenameStore.displayTitle(ctx, item))
                    .putExtra("extra_poster_url", item.posterUrl)
            )
            // The recent list is updated after the activity starts, on the view's lifecycle scope.
            viewLifecycleOwner.lifecycleScope.launch { LibraryStore.addRecent(ctx, item) }
        }
    }

    private suspend fun loadHomeSections(catalog: CatalogRepository) {
        // A failed category refresh is only logged; the local sections below are still built.
        try {
            catalog.ensureCategoriesLoaded(CatalogType.SERIES)
        } catch (cancelled: CancellationException) {
            // Cancellation ends the load quietly
            return
        } catch (error: Throwable) {
            Log.w("SeriesFragment", "Provider category refresh skipped", error)
        }

        // Stored sections are shown before the discovery sync, which can be slow.
        var sections = buildLocalSeriesSections(catalog)
        if (sections.isNotEmpty()) {
            currentSections = sections
            // The early build passes false; the builds after the sync pass true.
            submitHomeSections(currentSections, false)
        }

        try {
            catalog.syncDiscoveryRailsIfNeeded(false)
        } catch (cancelled: CancellationException) {
            return
        } catch (error: Throwable) {
            Log.w("SeriesFragment", "Cloud catalog preload skipped", error)
        }

        // Rebuilt so rails filled by the sync appear.
        sections = buildLocalSeriesSections(catalog)
        if (sections.isNotEmpty()) {
            currentSections = sections
            submitHomeSections(currentSections, true)
        }

        // Only when both builds found nothing; the empty list is still submitted once.
        if (currentSections.isEmpty()) {
            submitHomeSections(currentSections, true)
        }
    }

    private suspend fun showCategoryLoadStatusAfterDelay(autoHideMillis: Long, message: String) {
        // After 1_500 ms the status is hidden, but only if it still shows the loading message
        // passed in.
        delay(autoHideMillis)
        // The view may have been destroyed during the delay, leaving no binding.
        val currentBinding = _binding ?: return
        // Hide only if the status has not been replaced in the meantime
        if (currentBinding.tvCategoryLoadStatus.text.toString() == message) {
            currentBinding.tvCategoryLoadStatus.isVisible = false
        }
    }
}
