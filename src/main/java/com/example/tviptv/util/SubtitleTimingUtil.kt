/*
 * Gives the player a subtitle address with the user's delay applied, writing a shifted SRT copy
 * into the cache when the source is a local file.
 */
package com.example.tviptv.util

import android.content.Context
import android.net.Uri
import com.example.tviptv.subtitles.SrtShift
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File
import java.util.Locale

object SubtitleTimingUtil {
    private const val SHIFT_DIR = "subtitles_shift"

    /**
     * Returns a copy of a local SRT file with every time code moved by [delayMs], written under
     * cacheDir/subtitles_shift. A zero delay, a remote URL or a file that is not SRT comes back
     * unchanged, as does a source that cannot be read.
     */
    suspend fun prepareShiftedSubtitle(context: Context, sourceUrl: String, delayMs: Long): String? {
        if (delayMs == 0L) return sourceUrl
        val source = localFile(sourceUrl) ?: return sourceUrl
        if (!source.name.lowercase(Locale.ROOT).endsWith(".srt")) return sourceUrl
        return withContext(Dispatchers.IO) {
            // Any failure while writing returns the source unchanged.
            runCatching {
                val dir = File(context.cacheDir, SHIFT_DIR).apply { mkdirs() }
                // The delay is part of the name, so "movie.srt" at 1500 ms becomes
                // "movie_shift_1500.srt" and at -500 ms "movie_shift_-500.srt". The same delay
                // writes to the same file again.
                val out = File(dir, "${source.nameWithoutExtension}_shift_$delayMs.srt")
                SrtShift.shiftToTemp(source, delayMs, out)
                Uri.fromFile(out).toString()
            }.getOrDefault(sourceUrl)
        }
    }

    private fun localFile(value: String): File? {
        val uri = runCatching { Uri.parse(value) }.getOrNull() ?: return null
        val file = when (uri.scheme?.lowercase(Locale.ROOT)) {
            "file" -> uri.path?.let(::File)
            // With no scheme, the value is taken as a plain file path.
            null, "" -> File(value)
            else -> null
        }
        // Only existing regular files count; anything else is treated as remote.
        return file?.takeIf { it.isFile }
    }
}
