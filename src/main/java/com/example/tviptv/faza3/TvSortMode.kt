/*
 * Defines five sort-mode constants, with no ordering logic of their own.
 */
package com.example.tviptv.faza3

enum class TvSortMode {
    ORIGINAL,
    NAME_ASC,
    FAVORITES_FIRST,
    PINNED_FIRST,
    MOST_WATCHED
}
