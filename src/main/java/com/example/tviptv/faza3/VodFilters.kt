/*
 * Filters an already-loaded VOD list in memory and sorts the result. apply drops hidden items and
 * applies each filter bound that is set. It then sorts with comparator, which reads pin and
 * favorite state from UserLists and scores from UsageStats.
 */
package com.example.tviptv.faza3

import android.content.Context

/**
 * In-memory filter and sort engine for already-loaded VOD lists.
 */
object VodFilters {

    fun apply(
        context: Context,
        kind: ItemKind,
        items: List<VodItem>,
        filter: VodFilter,
    ): List<VodItem> {
        // A null or blank query keeps every title. Genre and language match as case-insensitive
        // substrings.
        val needle = filter.query?.trim()?.lowercase().orEmpty()
        // An item without a year compares as 0 against minYear and as Int.MAX_VALUE against
        // maxYear, so it fails any positive minimum and any maximum.
        return items.asSequence()
            // Items the user hid never stay visible.
            .filterNot { UserLists.isHidden(context, kind, it.id) }
            .filter { needle.isBlank() || it.title.lowercase().contains(needle) }
            .filter { filter.genre.isNullOrBlank() || (it.genre ?: "").lowercase().contains(filter.genre.lowercase()) }
            .filter { filter.language.isNullOrBlank() || (it.language ?: "").lowercase().contains(filter.language.lowercase()) }
            .filter { filter.minYear == null || (it.year ?: 0) >= filter.minYear }
            .filter { filter.maxYear == null || (it.year ?: Int.MAX_VALUE) <= filter.maxYear }
            .filter { filter.minRating == null || (it.rating ?: 0.0) >= filter.minRating }
            .sortedWith(comparator(context, kind, filter.sort))
            .toList()
    }

    private fun comparator(
        context: Context,
        kind: ItemKind,
        sort: VodFilter.Sort,
    ): Comparator<VodItem> {
        // Pinned items lead, then favorites, then the chosen sort order.
        val pinnedFirst = compareByDescending<VodItem> { UserLists.isPinned(context, kind, it.id) }
        val favoritesNext = compareByDescending<VodItem> { UserLists.isFavorite(context, kind, it.id) }
        val secondary: Comparator<VodItem> = when (sort) {
            VodFilter.Sort.NEWEST -> compareByDescending { it.addedAtSeconds ?: 0L }
            VodFilter.Sort.YEAR_DESC -> compareByDescending { it.year ?: 0 }
            VodFilter.Sort.RATING_DESC -> compareByDescending { it.rating ?: 0.0 }
            VodFilter.Sort.TITLE_ASC -> compareBy { it.title.lowercase() }
            VodFilter.Sort.MOST_WATCHED -> compareByDescending { UsageStats.score(context, kind, it.id) }
        }
        // Ties fall through in order: among pinned items, favorites come first. Missing values
        // count as zero, so they sort last in descending orders.
        return pinnedFirst.then(favoritesNext).then(secondary)
    }
}
