/*
 * Immutable value holding an id, a title and one of two kinds.
 */
package com.example.tviptv.ui.screens

data class LeftPaneItem(
    val id: String,
    val title: String,
    val kind: Kind
) {
    enum class Kind {
        BUILTIN,
        CATEGORY
    }
}
