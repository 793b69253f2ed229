package com.example.tviptv.ui.screens

import com.example.tviptv.library.LibraryItem

/**
 * One row of the Movies or Series hub: a cloud rail, the recent titles or the provider
 * categories, shown by RailPosterAdapter under [title]. [key] names what "show all" opens.
 */
data class RailSection(
    val key: String,
    val title: String,
    val items: List<LibraryItem>,
)
