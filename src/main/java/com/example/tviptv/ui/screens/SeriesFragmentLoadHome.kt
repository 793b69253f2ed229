package com.example.tviptv.ui.screens

import android.util.Log
import com.example.tviptv.catalog.CatalogRepository
import com.example.tviptv.db.CatalogType
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref

internal suspend fun SeriesFragment.loadHomeSections(
    catalog: CatalogRepository,
    currentSections: Ref.ObjectRef<List<RailSection>>
) {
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
        currentSections.element = sections
        submitHomeSections(currentSections.element, false)
    }

    try {
        catalog.syncDiscoveryRailsIfNeeded(false)
    } catch (cancelled: CancellationException) {
        return
    } catch (error: Throwable) {
        Log.w("SeriesFragment", "Cloud catalog preload skipped", error)
    }

    sections = buildLocalSeriesSections(catalog)
    if (sections.isNotEmpty()) {
        currentSections.element = sections
        submitHomeSections(currentSections.element, true)
    }

    // Only when both builds found nothing; the empty list is still submitted once.
    if (currentSections.element.isEmpty()) {
        submitHomeSections(currentSections.element, true)
    }
}
