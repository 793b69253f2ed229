package com.example.tviptv.subtitles

/**
 * The external subtitle remembered for one content key (stored as JSON by SubtitleStore).
 */
data class SubtitleSelection(
    val localPath: String,
    val language: String,
    val source: String? = null,
    val createdAt: Long = 0L,
    val delayMs: Long = 0L,
    val touchedAtMs: Long = 0L,
)
