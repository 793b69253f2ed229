/*
 * Saves and reads the last focused section, item key and position for each screen scope in private
 * SharedPreferences, so a screen can put focus back where it was.
 */
package com.example.tviptv.util

import android.content.Context

/**
 * Remembers, per screen scope, the last focused section and item so focus returns there.
 */
object TvFocusMemory {
    private const val PREFS = "tv_focus_memory"

    data class Snapshot(val sectionId: String? = null, val itemKey: String = "", val position: Int = 0)

    /**
     * Writes three keys prefixed with the scope, such as "home.section", "home.item" and
     * "home.position". A negative position is stored as 0.
     */
    fun save(context: Context, scope: String, sectionId: String, itemKey: String = "", position: Int = 0) {
        prefs(context).edit()
            .putString("$scope.section", sectionId)
            .putString("$scope.item", itemKey)
            .putInt("$scope.position", position.coerceAtLeast(0))
            .apply()
    }

    /**
     * A scope never saved reads as a null section, an empty item key and position 0.
     */
    fun read(context: Context, scope: String): Snapshot {
        val prefs = prefs(context)
        return Snapshot(
            sectionId = prefs.getString("$scope.section", null),
            itemKey = prefs.getString("$scope.item", null).orEmpty(),
            position = prefs.getInt("$scope.position", 0),
        )
    }

    private fun prefs(context: Context) = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
