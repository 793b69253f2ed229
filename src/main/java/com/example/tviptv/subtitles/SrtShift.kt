/*
 * Shifts every HH:MM:SS,mmm timestamp in a UTF-8 text file by a signed millisecond delay and
 * writes the result to another file. Text between matches is copied unchanged, and each match is
 * rebuilt from its millisecond total.
 */
package com.example.tviptv.subtitles

import java.io.File
import java.io.IOException
import java.util.Locale
import kotlin.io.copyTo
import kotlin.io.readText
import kotlin.io.writeText
import kotlin.text.Charsets
import kotlin.text.Regex

object SrtShift {

    private val timeRe = Regex("""(\d{2}):(\d{2}):(\d{2}),(\d{3})""")

    /**
     * Копирует original -> outFile, добавляя delayMs ко всем таймкодам в формате SRT.
     * Пример: delayMs=+2500 (+2.5s), delayMs=-900 (-0.9s)
     */
    @Throws(IOException::class)
    fun shiftToTemp(original: File, delayMs: Long, outFile: File) {
        // With a zero delay, the file is copied byte for byte and parsing is skipped; an existing
        // outFile is overwritten.
        if (delayMs == 0L) {
            original.copyTo(outFile, overwrite = true)
            return
        }

        val text = original.readText(Charsets.UTF_8)

        val out = StringBuilder(text.length + 32)
        var lastIndex = 0

        for (m in timeRe.findAll(text)) {
            // дописываем кусок до совпадения
            out.append(text, lastIndex, m.range.first)

            val h = m.groupValues[1].toInt()
            val min = m.groupValues[2].toInt()
            val s = m.groupValues[3].toInt()
            val ms = m.groupValues[4].toInt()

            var total = (h * 3600L + min * 60L + s) * 1000L + ms
            total += delayMs
            // A negative result is clamped, so 00:00:00,500 with delayMs=-900 becomes
            // 00:00:00,000.
            if (total < 0) total = 0

            // For example, a total of 3725250 splits into 1 h, 2 min, 5 s and 250 ms, giving
            // 01:02:05,250.
            val nh = (total / 3_600_000L).toInt()
            val nm = ((total % 3_600_000L) / 60_000L).toInt()
            val ns = ((total % 60_000L) / 1_000L).toInt()
            val nms = (total % 1_000L).toInt()

            out.append(String.format(Locale.US, "%02d:%02d:%02d,%03d", nh, nm, ns, nms))
            // m.range.last is inclusive, so copying resumes just past the match.
            lastIndex = m.range.last + 1
        }

        // This copies the tail after the last match, or the whole text if nothing matched.
        out.append(text, lastIndex, text.length)
        outFile.writeText(out.toString(), Charsets.UTF_8)
    }
}
