package com.example.tviptv.library

/**
 * Playback position of [key] for continue watching; [item] is kept when the player knows it.
 */
data class ContinueEntry(
    val key: String,
    val positionMs: Long,
    val durationMs: Long,
    val item: LibraryItem? = null,
)
