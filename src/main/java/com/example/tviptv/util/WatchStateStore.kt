/*
 * Stores which items are watched in private SharedPreferences, one boolean per content key.
 */
package com.example.tviptv.util

import android.content.Context
import com.example.tviptv.library.LibraryItem

/**
 * Watched marks by content key ("MOVIE:<id>", "SERIES:<id>", ...).
 */
object WatchStateStore {
    private const val PREFS = "delta_watch_state"

    fun isWatched(context: Context, item: LibraryItem): Boolean = isWatched(context, item.key)

    /**
     * A key that is absent reads as not watched.
     */
    fun isWatched(context: Context, key: String): Boolean = prefs(context).getBoolean(key, false)

    fun setWatched(context: Context, key: String, watched: Boolean) {
        // Unwatched is the default, so it is stored by removing the key.
        val edit = prefs(context).edit()
        if (watched) edit.putBoolean(key, true) else edit.remove(key)
        edit.apply()
    }

    /** Flips the mark and returns the new state. */
    fun toggle(context: Context, item: LibraryItem): Boolean {
        // Reads the current mark, then writes its opposite; the value returned is the one written.
        val now = !isWatched(context, item.key)
        setWatched(context, item.key, now)
        return now
    }

    private fun prefs(context: Context) = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
