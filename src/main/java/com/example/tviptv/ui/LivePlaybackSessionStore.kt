/*
 * Keeps live-channel snapshots in a thread-safe map under random UUID keys, so one screen can
 * store a list and another can read it by that key. The shown code never removes an entry.
 */
package com.example.tviptv.ui

import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/**
 * Hands a live channel list to Multiview: the opener puts a snapshot and passes the returned id
 * as MultiviewActivity.EXTRA_SESSION. Kept in memory for the life of the process.
 */
object LivePlaybackSessionStore {

    class Snapshot(
        val ids: LongArray,
        val titles: Array<String>,
        val selectedIndex: Int,
        val primaryPlaybackUrl: String?,
    )

    private val sessions = ConcurrentHashMap<String, Snapshot>()

    fun put(ids: LongArray, titles: Array<String>, selectedIndex: Int, primaryPlaybackUrl: String?): String {
        val id = UUID.randomUUID().toString()
        /**
         * selectedIndex is clamped to the list bounds: 7 with three ids becomes 2, and an empty
         * list gives 0.
         */
        sessions[id] = Snapshot(ids, titles, selectedIndex.coerceIn(0, (ids.size - 1).coerceAtLeast(0)), primaryPlaybackUrl)
        return id
    }

    fun get(session: String?): Snapshot? = session?.let { sessions[it] }
}
