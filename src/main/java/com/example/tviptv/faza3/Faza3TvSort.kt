package com.example.tviptv.faza3

import android.content.Context

object Faza3TvSort {
    fun apply(
        context: Context,
        items: List<Faza3TvItem>,
        mode: Faza3TvSortMode
    ): List<Faza3TvItem> {
        // Hidden channels are dropped before sorting, whatever the mode.
        val base = items.filterNot { Faza3UserLists.isHidden(context, Faza3Kind.TV, it.id) }

        val pinnedFirst = compareByDescending<Faza3TvItem> {
            Faza3UserLists.isPinned(context, Faza3Kind.TV, it.id)
        }

        val favFirst = compareByDescending<Faza3TvItem> {
            Faza3UserLists.isFavorite(context, Faza3Kind.TV, it.id)
        }

        val secondary: Comparator<Faza3TvItem> = when (mode) {
            // Channels without a number sort after all numbered ones, and ties keep input order
            // because sortedWith is stable.
            Faza3TvSortMode.ORIGINAL -> compareBy { it.number ?: Int.MAX_VALUE }
            Faza3TvSortMode.NAME_ASC -> compareBy {
                Faza3NameStore.displayTitle(context, Faza3Kind.TV, it.id, it.name).lowercase()
            }
            // Pinned and favorite flags already lead the combined order, so these two modes leave
            // ties in input order.
            Faza3TvSortMode.FAVORITES_FIRST -> compareByDescending {
                Faza3UserLists.isFavorite(context, Faza3Kind.TV, it.id)
            }
            Faza3TvSortMode.PINNED_FIRST -> compareByDescending {
                Faza3UserLists.isPinned(context, Faza3Kind.TV, it.id)
            }
            Faza3TvSortMode.MOST_WATCHED -> compareByDescending {
                Faza3UsageStats.score(context, Faza3Kind.TV, it.id)
            }
        }

        // Pinned channels always come first, then favorites, then the chosen mode's order
        return base.sortedWith(pinnedFirst.then(favFirst).then(secondary))
    }
}
