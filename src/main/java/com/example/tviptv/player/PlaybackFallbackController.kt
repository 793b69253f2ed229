/*
 * Retries a failing stream with other MIME types. start takes an ordered candidate list, and each
 * qualifying playback error rebuilds the media item with the next candidate and resumes at the
 * last position. buildMimeCandidates builds that list from the URL and a sniffed kind. A null
 * entry in the list means no explicit type is set. attemptIndex only moves forward, so each
 * candidate is tried at most once per start call.
 */
package com.example.tviptv.player

import android.util.Log
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player

/**
 * Listens to player errors and auto-switches MIME type to the next candidate.
 */
class PlaybackFallbackController(
    private val tag: String,
    private val player: Player,
    private val buildBaseItem: () -> MediaItem.Builder
) : Player.Listener {

    private var attempts: List<String?> = emptyList()
    private var attemptIndex = 0
    private var enabled = false

    fun start(mimeCandidates: List<String?>) {
        // distinct keeps first occurrences. With fewer than two candidates there is nothing to
        // fall back to, so errors are ignored.
        attempts = mimeCandidates.distinct()
        attemptIndex = 0
        enabled = attempts.size > 1
    }

    fun currentMime(): String? = attempts.getOrNull(attemptIndex)

    override fun onPlayerError(error: PlaybackException) {
        if (!enabled) return

        // Only try fallbacks on obvious source/format errors
        val code = error.errorCode
        val fallbackable = code == PlaybackException.ERROR_CODE_PARSING_CONTAINER_UNSUPPORTED ||
                code == PlaybackException.ERROR_CODE_PARSING_MANIFEST_MALFORMED ||
                code == PlaybackException.ERROR_CODE_PARSING_CONTAINER_MALFORMED ||
                code == PlaybackException.ERROR_CODE_IO_INVALID_HTTP_CONTENT_TYPE ||
                code == PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS ||
                code == PlaybackException.ERROR_CODE_IO_UNSPECIFIED

        if (!fallbackable) return
        // Stops at the last candidate. For example, with 3 attempts at index 2, 3 >= 3 holds and
        // the error is left to the player.
        if (attemptIndex + 1 >= attempts.size) return

        val current = attempts[attemptIndex]
        attemptIndex++
        val next = attempts[attemptIndex]

        // Clamped to 0 so the reloaded item never starts at a negative position.
        val pos = player.currentPosition.coerceAtLeast(0L)
        Log.w(tag, "Playback fallback: mime '$current' -> '$next' at pos=$pos (error=${error.errorCodeName})")

        val item = buildBaseItem().apply {
            // A null or blank candidate sets no MIME type, which leaves format detection to the
            // player.
            if (!next.isNullOrBlank()) setMimeType(next)
        }.build()

        player.setMediaItem(item, pos)
        player.prepare()
        player.playWhenReady = true
    }

    companion object {

        fun buildMimeCandidates(url: String, sniffKind: PlaybackSupport.Kind): List<String?> {
            val lower = url.lowercase()
            val primary = PlaybackSupport.guessMimeType(url, sniffKind)
            // Checks substrings anywhere in the URL, including query text, and the first matching
            // branch wins.
            val extraByExt = when {
                lower.contains(".m3u8") -> MimeTypes.APPLICATION_M3U8
                lower.contains(".mpd") -> MimeTypes.APPLICATION_MPD
                lower.contains(".ism") || lower.contains(".isml") -> MimeTypes.APPLICATION_SS
                lower.contains(".ts") -> MimeTypes.VIDEO_MP2T
                lower.contains(".mp4") || lower.contains(".m4v") -> MimeTypes.VIDEO_MP4
                lower.contains(".mkv") -> MimeTypes.VIDEO_MATROSKA
                else -> null
            }
            // Ordered fallbacks: guessed → by extension → adaptive (HLS/DASH/SS) → null (let the player detect) → progressive
            val ordered = buildList {
                add(primary)
                add(extraByExt)
                addAll(
                    listOf(
                        MimeTypes.APPLICATION_M3U8,
                        MimeTypes.APPLICATION_MPD,
                        MimeTypes.APPLICATION_SS,
                        null,
                        MimeTypes.VIDEO_MP2T,
                        MimeTypes.VIDEO_MP4,
                        MimeTypes.VIDEO_MATROSKA
                    )
                )
            }
            // If primary and extraByExt are both M3U8, duplicates collapse to [M3U8, MPD, SS,
            // null, MP2T, MP4, MKV].
            return ordered.filterNotNullOrBlankDistinctKeepNull()
        }

        /**
         * Trims each string, drops blank ones, removes duplicates by trimmed value and keeps only
         * the first null, all in the original order.
         */
        private fun List<String?>.filterNotNullOrBlankDistinctKeepNull(): List<String?> {
            val out = ArrayList<String?>()
            val seen = HashSet<String>()
            var seenNull = false
            for (v in this) {
                if (v == null) {
                    if (!seenNull) {
                        out.add(null)
                        seenNull = true
                    }
                } else {
                    val t = v.trim()
                    if (t.isNotEmpty() && seen.add(t)) out.add(t)
                }
            }
            return out
        }
    }
}
