/*
 * Runs SrtShift.shiftToTemp on a two-cue SRT written to a JUnit temporary folder and compares the
 * shifted output text.
 */
package com.example.tviptv.subtitles

import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class SrtShiftTest {
    @get:Rule val tmp = TemporaryFolder()

    private val srt = "1\n00:00:00,500 --> 00:00:02,000\nHello\n\n2\n01:02:03,456 --> 01:02:04,000\nWorld ä\n"

    private fun shift(delayMs: Long): String {
        val src = tmp.newFile("in.srt").apply { writeText(srt) }
        val out = tmp.newFile("out.srt")
        SrtShift.shiftToTemp(src, delayMs, out)
        return out.readText()
    }

    @Test fun movesEveryCueAndKeepsText() {
        // +2 500 ms moves 00:00:00,500 to 00:00:03,000 and 01:02:03,456 to 01:02:05,956; cue
        // numbers, text and the non-ASCII character stay unchanged.
        assertEquals(
            "1\n00:00:03,000 --> 00:00:04,500\nHello\n\n2\n01:02:05,956 --> 01:02:06,500\nWorld ä\n",
            shift(2500)
        )
    }

    @Test fun clampsCuesShiftedBeforeZero() {
        // -900 ms would put the start 500 at -400, so it is clamped to zero, while the end 2 000
        // becomes 1 100.
        assertEquals("1\n00:00:00,000 --> 00:00:01,100\nHello", shift(-900).lines().take(3).joinToString("\n"))
    }
}
