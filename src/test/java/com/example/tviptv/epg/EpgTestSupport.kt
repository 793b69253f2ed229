/*
 * Closes the EPG database and clears EpgDatabase's private static "instance" field by reflection,
 * so the next get opens a new database.
 */
package com.example.tviptv.epg

import android.content.Context

/** Each Robolectric test has its own files; the database singleton must not outlive one. */
fun resetEpgDatabase(context: Context) {
    EpgDatabase.get(context).close()
    EpgDatabase::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
}
