/*
 * Supplies the movie hub's sections to RailHubFragment in two passes. Local sections are rendered
 * once provider categories are refreshed, then again after the full cloud catalog preload. A
 * status line shows during loading and is hidden 1.5 s after the load finishes, unless other text
 * has replaced it. Cloud titles open through a provider variant chooser, and provider titles
 * through the content lock.
 */
package com.example.tviptv.ui.screens

import android.util.Log
import android.view.View
import androidx.lifecycle.lifecycleScope
import com.example.tviptv.R
import com.example.tviptv.catalog.CatalogRepository
import com.example.tviptv.cloud.CloudRailRepository
import com.example.tviptv.db.CatalogType
import com.example.tviptv.library.ContentType
import com.example.tviptv.library.LibraryItem
import com.example.tviptv.localization.uiText
import com.example.tviptv.ui.DetailsActivity
import com.example.tviptv.ui.MoviesSectionActivity
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Home's Movies section: the favourites, the cloud discovery rails that have local titles, all
 * movies and the provider categories; a movie plays, a rail or category opens the movie grid.
 */
class MoviesHubFragment : RailHubFragment() {

    override val contentType = ContentType.MOVIE
    override val headingRes = R.string.nav_movies
    /**
     * Opened by a rail's show-all tile and by searches from this hub.
     */
    override val sectionActivity: Class<*> = MoviesSectionActivity::class.java

    /**
     * The hide timer is launched only after loadHomeSections returns, so it counts from the end of
     * the load.
     */
    override suspend fun loadHome(catalog: CatalogRepository) {
        val message = uiText(requireContext(), R.string.runtime_loading_8f26c652)
        showStatus(message)
        // Both rendering passes happen inside this call.
        loadHomeSections(catalog)
        viewLifecycleOwner.lifecycleScope.launch { showCategoryLoadStatus(message, 1_500L) }
    }

    /**
     * Sections come in a fixed order: favourites, allowed cloud rails, all movies, then
     * categories. Each is added only when it has titles, and none is built when the fragment is
     * detached.
     */
    suspend fun buildLocalMovieSections(catalog: CatalogRepository): List<RailSection> {
        val ctx = context ?: return emptyList()
        return buildList {
            favoritesSection()?.let { add(it) }
            catalog.allowedCloudMovieRailKeys().forEach { key ->
                val items = catalog.cloudMovieRailItems(key, limit = 200)
                // A cloud rail's key is also its section key, and sectionKind sends any such key
                // to the cloud rail screen.
                if (items.isNotEmpty()) add(RailSection(key, CloudRailRepository.railTitle(ctx, "movie", key), items))
            }
            val recent = catalog.moviesPreviewRecentAll(limit = 200)
            // KEY_ALL and KEY_CATEGORIES are the keys that sectionKind maps to the provider
            // default and category grid screens.
            if (recent.isNotEmpty()) add(RailSection(KEY_ALL, uiText(ctx, R.string.runtime_all_movies), recent))
            val tiles = catalog.categoryTiles(CatalogType.MOVIE, limit = 200)
            if (tiles.isNotEmpty()) add(RailSection(KEY_CATEGORIES, uiText(ctx, R.string.runtime_movie_categories), tiles))
        }
    }

    override fun openItem(item: LibraryItem) {
        if (CloudRailRepository.isCloudItem(item)) {
            // A chosen variant goes back through openItem, so a provider variant passes the lock
            // check below.
            chooseProviderVariant(item, { it.findMovieVariantsForCloudTitleSmart(item) }) { openItem(it) }
            return
        }
        withAccess(item) {
            viewLifecycleOwner.lifecycleScope.launch { DetailsActivity.playMovie(requireActivity(), item) }
        }
    }

    private suspend fun loadHomeSections(catalog: CatalogRepository) {
        var latestSections = emptyList<RailSection>()
        // Keeps the last non-empty build; an empty build leaves earlier sections on screen.
        suspend fun renderLocalSnapshot(animate: Boolean) {
            val localSections = buildLocalMovieSections(catalog)
            if (localSections.isNotEmpty()) {
                latestSections = localSections
                submitHomeSections(latestSections, animate)
            }
        }

        // Cancellation returns without rendering; other failures are only logged, so local sections
        // still render.
        try {
            catalog.ensureCategoriesLoaded(CatalogType.MOVIE)
        } catch (_: CancellationException) {
            return
        } catch (e: Throwable) {
            Log.w("MoviesHubFragment", "Provider category refresh skipped", e)
        }

        // Show the local sections before the cloud preload starts.
        renderLocalSnapshot(animate = false)

        try {
            catalog.preloadFullCloudCatalog(force = false)
        } catch (_: CancellationException) {
            return
        } catch (e: Throwable) {
            Log.w("MoviesHubFragment", "Cloud catalog preload skipped", e)
        }

        // Rebuild the local sections once the preload has finished.
        renderLocalSnapshot(animate = true)

        // If neither build found sections, the empty list is still submitted so the screen gets a
        // final state.
        if (latestSections.isEmpty()) {
            // Reached only when both builds were empty; submitting the empty list shows
            // RailHubFragment's nothing-here state.
            submitHomeSections(latestSections, animate = true)
        }
    }

    private suspend fun showCategoryLoadStatus(
        message: String,
        autoHideMillis: Long
    ) {
        delay(autoHideMillis)
        // _binding may be cleared during the delay; then there is nothing to hide.
        val binding = _binding ?: return
        // Hide only if the status still shows this message.
        if (binding.tvCategoryLoadStatus.text.toString() == message) {
            binding.tvCategoryLoadStatus.visibility = View.GONE
        }
    }
}
