package com.example.tviptv.ui.screens

/**
 * A row entry with a title, an optional subtitle, an arbitrary payload and a selection flag.
 */
data class RowItem(
    val title: String,
    val subtitle: String? = null,
    val payload: Any? = null,
    val selected: Boolean = false,
)
