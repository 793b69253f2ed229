package com.example.tviptv.faza3

import android.content.Context

object TvSort {
    fun apply(
        context: Context,
        items: List<TvItem>,
        mode: TvSortMode
    ): List<TvItem> {
        // Hidden channels are dropped before sorting, whatever the mode.
        val base = items.filterNot { UserLists.isHidden(context, ItemKind.TV, it.id) }

        val pinnedFirst = compareByDescending<TvItem> {
            UserLists.isPinned(context, ItemKind.TV, it.id)
        }

        val favFirst = compareByDescending<TvItem> {
            UserLists.isFavorite(context, ItemKind.TV, it.id)
        }

        val secondary: Comparator<TvItem> = when (mode) {
            // Channels without a number sort after all numbered ones, and ties keep input order
            // because sortedWith is stable.
            TvSortMode.ORIGINAL -> compareBy { it.number ?: Int.MAX_VALUE }
            TvSortMode.NAME_ASC -> compareBy {
                NameStore.displayTitle(context, ItemKind.TV, it.id, it.name).lowercase()
            }
            // Pinned and favorite flags already lead the combined order, so these two modes leave
            // ties in input order.
            TvSortMode.FAVORITES_FIRST -> compareByDescending {
                UserLists.isFavorite(context, ItemKind.TV, it.id)
            }
            TvSortMode.PINNED_FIRST -> compareByDescending {
                UserLists.isPinned(context, ItemKind.TV, it.id)
            }
            TvSortMode.MOST_WATCHED -> compareByDescending {
                UsageStats.score(context, ItemKind.TV, it.id)
            }
        }

        // Pinned channels always come first, then favorites, then the chosen mode's order
        return base.sortedWith(pinnedFirst.then(favFirst).then(secondary))
    }
}
