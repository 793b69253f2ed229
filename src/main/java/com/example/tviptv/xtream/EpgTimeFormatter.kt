/*
 * Turns an EPG listing into a time range, title and description for display. startMs and endMs
 * prefer the timestamps and fall back to parsing the text. dialogParts applies the offset and
 * formats the times, and dialogLine joins time and title into one line.
 */
package com.example.tviptv.xtream

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Times of a provider EPG listing: the epoch-second timestamps when present, else the
 * "yyyy-MM-dd HH:mm:ss" texts read in the device's time zone. Shown as "HH:mm–HH:mm", moved by
 * the user's EPG offset.
 */
object EpgTimeFormatter {

    data class DialogParts(val time: String, val title: String, val description: String)

    /**
     * A missing, zero or negative timestamp falls back to the text; seconds are multiplied by
     * 1000.
     */
    fun startMs(listing: EpgListing): Long? =
        listing.startTimestamp?.takeIf { it > 0L }?.times(1000L) ?: parse(listing.start)

    fun endMs(listing: EpgListing): Long? =
        listing.stopTimestamp?.takeIf { it > 0L }?.times(1000L) ?: parse(listing.end)

    fun dialogParts(listing: EpgListing, offsetMinutes: Int, emptyTitleLabel: String): DialogParts {
        // An offset of 60 minutes adds 3,600,000 ms to both ends.
        val shift = offsetMinutes * 60_000L
        val start = startMs(listing)?.plus(shift)
        val end = endMs(listing)?.plus(shift)
        val time = when {
            start == null -> ""
            // A missing end, or one not after the start, shows the start time alone.
            end == null || end <= start -> clock(start)
            else -> clock(start) + "–" + clock(end)
        }
        return DialogParts(
            time = time,
            title = listing.title?.trim().orEmpty().ifBlank { emptyTitleLabel },
            description = listing.description?.trim().orEmpty(),
        )
    }

    fun dialogLine(listing: EpgListing, offsetMinutes: Int, emptyTitleLabel: String): String {
        val parts = dialogParts(listing, offsetMinutes, emptyTitleLabel)
        // Time and title are joined by two spaces, and an empty time is dropped.
        return listOf(parts.time, parts.title).filter { it.isNotBlank() }.joinToString("  ")
    }

    /**
     * A new formatter per call, in the device's locale and time zone, since SimpleDateFormat
     * instances are not thread-safe.
     */
    private fun clock(ms: Long): String = SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date(ms))

    private fun parse(text: String?): Long? {
        val value = text?.trim().orEmpty()
        if (value.isBlank()) return null
        // Text that does not parse gives null rather than an exception.
        return runCatching { SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(value)?.time }.getOrNull()
    }
}
