/*
 * Keeps user-chosen titles in a private SharedPreferences file keyed by each item's key, falling
 * back to the item's own title when none is set.
 */
package com.example.tviptv.util

import android.content.Context
import com.example.tviptv.library.LibraryItem

/**
 * Custom names the user gives to titles, by item key.
 */
object RenameStore {
    private const val PREFS = "delta_custom_names"

    fun displayTitle(context: Context, item: LibraryItem): String =
        prefs(context).getString(item.key, null)?.takeIf { it.isNotBlank() } ?: item.title

    fun set(context: Context, item: LibraryItem, name: String) {
        val clean = name.trim()
        // A blank name clears the entry instead of storing it, so displayTitle falls back to the
        // item's title.
        if (clean.isEmpty()) return clear(context, item)
        prefs(context).edit().putString(item.key, clean).apply()
    }

    fun clear(context: Context, item: LibraryItem) {
        prefs(context).edit().remove(item.key).apply()
    }

    private fun prefs(context: Context) = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
