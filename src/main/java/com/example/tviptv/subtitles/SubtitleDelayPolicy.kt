/*
 * Keeps subtitle delays within ±300,000 ms, formats them for display, and steps them from remote
 * key presses, with larger steps the longer a key is held.
 */
package com.example.tviptv.subtitles

import java.util.Locale
import kotlin.math.abs

/**
 * Subtitle delay in milliseconds: positive shows subtitles later, negative earlier. The range is
 * the ±5 minutes every store uses.
 */
object SubtitleDelayPolicy {
    private const val MAX_DELAY_MS = 300_000L

    fun clamp(delayMs: Long): Long = delayMs.coerceIn(-MAX_DELAY_MS, MAX_DELAY_MS)

    fun clamp(delayMs: Int): Int = delayMs.coerceIn(-MAX_DELAY_MS.toInt(), MAX_DELAY_MS.toInt())

    // "0 ms", "+250 ms", "-1.5 s", "+12 s".
    fun format(delayMs: Long): String {
        if (delayMs == 0L) return "0 ms"
        val sign = if (delayMs > 0L) "+" else "-"
        val magnitude = abs(delayMs)
        if (magnitude < 1_000L) return "$sign$magnitude ms"
        // 1,500 ms gives "1.50", then "1.5" after trimming. 12,000 ms gives "12.00", then "12.",
        // then "12". Rounding to two places means 1,004 ms shows as "+1 s".
        val seconds = String.format(Locale.ROOT, "%.2f", magnitude / 1000.0).trimEnd('0').trimEnd('.')
        return "$sign$seconds s"
    }

    // One step per key press; a held key (growing repeatCount) moves in larger steps.
    fun adjust(delayMs: Long, direction: Int, repeatCount: Int): Long {
        // repeatCount 0–4 steps 50 ms, 5–19 steps 250 ms, and 20 or more steps 1,000 ms. Direction
        // is cut to −1, 0 or 1, and 0 leaves the delay unchanged.
        val step = when {
            repeatCount >= 20 -> 1_000L
            repeatCount >= 5 -> 250L
            else -> 50L
        }
        return clamp(delayMs + direction.coerceIn(-1, 1) * step)
    }
}
