package com.example.tviptv.ui.screens

import android.util.Log

import com.example.tviptv.catalog.CatalogRepository
import com.example.tviptv.db.CatalogType

import java.util.concurrent.CancellationException

internal suspend fun MoviesHubFragment.loadHomeSections(catalog: CatalogRepository) {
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

    val finalSections = latestSections
    // If neither build found sections, the empty list is still submitted so the screen gets a
    // final state.
    if (finalSections.isEmpty()) {
        submitHomeSections(finalSections, animate = true)
    }
}
