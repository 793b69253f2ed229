/*
 * Maps the ending of a stream URL's path to a Media3 MIME type for the adaptive formats.
 */
package com.example.tviptv.player

import androidx.media3.common.MimeTypes
import java.util.Locale

/**
 * MIME guesses for stream URLs. Only the adaptive formats (HLS, DASH, SmoothStreaming) are
 * guessed; progressive files give null and ExoPlayer detects them from the bytes.
 */
object PlaybackSupport {

    enum class Kind { UNKNOWN }

    fun guessMimeType(url: String, kind: Kind): String? {
        // Query and fragment are removed and the path lower-cased, so "a.M3U8?x=1" still matches;
        // a path ending in "/manifest" is treated as SmoothStreaming.
        val path = url.substringBefore('?').substringBefore('#').lowercase(Locale.ROOT)
        return when {
            path.endsWith(".m3u8") -> MimeTypes.APPLICATION_M3U8
            path.endsWith(".mpd") -> MimeTypes.APPLICATION_MPD
            path.endsWith(".ism") || path.endsWith(".isml") || path.endsWith("/manifest") -> MimeTypes.APPLICATION_SS
            else -> null
        }
    }
}
