package com.example.tviptv.ui

import android.util.Log
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.PlaybackException
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.CaptionStyleCompat
import androidx.media3.ui.SubtitleView
import com.example.tviptv.AppPrefs
import com.example.tviptv.R
import com.example.tviptv.databinding.ActivityPlayerBinding
import com.example.tviptv.library.ContentType
import com.example.tviptv.localization.uiText
import com.example.tviptv.player.PlaybackSelectionStore
import com.example.tviptv.player.PlaybackSupport
import com.example.tviptv.security.SensitiveDataRedactor
import java.util.LinkedHashSet
import java.util.Locale
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

class PlayerActivity : ResponsiveTvActivity() {

    companion object

    private lateinit var binding: ActivityPlayerBinding

    private var player: ExoPlayer? = null

    private var currentUrl: String? = null
    private var currentSubtitleUrl: String? = null
    private var currentSubtitleLang: String? = null

    private var contentKey: String? = null
    private var contentType: String? = null

    private var positionSaverJob: Job? = null

    private var playToken: Long = 0L

    private var playCandidates: List<String> = emptyList()
    private var playCandidateIndex: Int = 0
    private var audioRecoveryAttempt: Int = 0

    private var savedSelectionAppliedToUrl: String? = null

    // Set when subtitles are turned off; cleared when a play request carries a subtitle URL.
    private var subtitlesForcedOff: Boolean = false

    private var playbackErrorDialogVisible: Boolean = false

    private fun play(
        url: String,
        subtitleUrl: String? = null,
        subtitleLang: String? = null,
        resumePositionMs: Long? = null,
        resumePlayWhenReady: Boolean? = null
    ) {
        currentUrl = url
        currentSubtitleUrl = subtitleUrl
        // Fresh play request: allow a (newly selected) subtitle to take effect.
        if (!subtitleUrl.isNullOrBlank()) subtitlesForcedOff = false
        savedSelectionAppliedToUrl = null
        audioRecoveryAttempt = 0
        Log.d("TvIptvPlayer", "play requested url=${SensitiveDataRedactor.redact(url)} subtitle=${SensitiveDataRedactor.redact(subtitleUrl)}")

        // Each request gets a new token and earlier launches keep their older value, so a later
        // call to play supersedes work still running for an earlier one.
        playToken += 1
        val token = playToken

        // Candidate order: the original URL, its scheme-swapped twin, then the format fallbacks
        // followed by their scheme-swapped twins.
        val primary = playbackFallbacks(url)
        val candidateSet = LinkedHashSet<String>()
        candidateSet.add(url)
        swapScheme(url)?.let { candidateSet.add(it) }
        for (p in primary) candidateSet.add(p)
        for (p in primary) swapScheme(p)?.let { candidateSet.add(it) }
        playCandidates = candidateSet.toList()
        playCandidateIndex = 0

        // The set always holds url first, so initial is always url and the fallback after ?: is
        // never reached.
        val initial = playCandidates.firstOrNull() ?: url
        val mime = PlaybackSupport.guessMimeType(initial, PlaybackSupport.Kind.UNKNOWN)

        lifecycleScope.launch {
            playResolved(token, this@PlayerActivity, subtitleUrl, initial, mime, subtitleLang, resumePositionMs, resumePlayWhenReady)
        }
    }

    private fun swapScheme(u: String): String? {
        return when {
            u.startsWith("http://", ignoreCase = true) -> "https://" + u.substringAfter("http://")
            u.startsWith("https://", ignoreCase = true) -> "http://" + u.substringAfter("https://")
            else -> null
        }
    }

    data class PlaybackResumeSnapshot(val positionMs: Long, val playWhenReady: Boolean)

    fun capturePlaybackResumeSnapshot(pausePlayback: Boolean = true): PlaybackResumeSnapshot {
        val p = player
        val snapshot = PlaybackResumeSnapshot(
            positionMs = (p?.currentPosition ?: 0L).coerceAtLeast(0L),
            playWhenReady = p?.playWhenReady == true
        )
        if (pausePlayback) p?.pause()
        return snapshot
    }

    private fun showPlaybackError(error: PlaybackException) {
        // Repeated errors while the dialog is open are ignored. The flag is cleared on every exit
        // path, including cancel.
        if (playbackErrorDialogVisible || isFinishing || isDestroyed) return
        playbackErrorDialogVisible = true
        // Playback is not paused here, and Try again always resumes playing, whatever
        // playWhenReady was.
        val snapshot = capturePlaybackResumeSnapshot(pausePlayback = false)
        AlertDialog.Builder(this)
            .setTitle(uiText(R.string.runtime_playback_unavailable_a7681759))
            .setMessage(
                uiText(
                    R.string.runtime_the_stream_stopped_after_all_compatible_playback_dbe749d5,
                    error.errorCodeName
                )
            )
            .setPositiveButton(uiText(R.string.runtime_try_again_042c862e)) { _, _ ->
                playbackErrorDialogVisible = false
                play(
                    url = currentUrl!!,
                    subtitleUrl = currentSubtitleUrl,
                    subtitleLang = currentSubtitleLang,
                    resumePositionMs = snapshot.positionMs,
                    resumePlayWhenReady = true
                )
            }
            .setNegativeButton(uiText(R.string.runtime_close_bbfa773e)) { _, _ ->
                playbackErrorDialogVisible = false
                finish()
            }
            .setOnCancelListener {
                playbackErrorDialogVisible = false
            }
            .show()
    }

    /**
     * The default snapshot is taken at call time and pauses playback before the replay begins.
     */
    fun replayCurrentStreamAtSamePosition(subtitleUrl: String?, subtitleLang: String?, snapshot: PlaybackResumeSnapshot = capturePlaybackResumeSnapshot()) {
        if (!subtitleUrl.isNullOrBlank()) {
            subtitlesForcedOff = false
            // The choice is stored only when a subtitle URL is given. A blank URL leaves the saved
            // choice untouched.
            PlaybackSelectionStore.saveSubtitle(this, contentKey, subtitleLang, forcedOff = false)
        }
        play(
            url = currentUrl!!,
            subtitleUrl = subtitleUrl,
            subtitleLang = subtitleLang,
            resumePositionMs = snapshot.positionMs,
            resumePlayWhenReady = snapshot.playWhenReady
        )
    }

    /**
     * Bir stream URL'sinden, aynı içeriğin alternatif (daha uyumlu olabilecek) formatlarını üretir.
     * Listede orijinal URL yoktur; çağıran tarafın orijinali ayrıca denemesi beklenir.
     */
    private fun playbackFallbacks(url: String): List<String> {
        val u = url.trim()
        if (u.isBlank()) return emptyList()
        // Only the match is case-insensitive. swapExt and dropExt work on u, so the rest of the
        // URL keeps its case.
        val lower = u.lowercase(Locale.ROOT)
        val out = LinkedHashSet<String>()
        when {
            lower.endsWith(".mp4") -> {
                swapExt(u, "mkv")?.let(out::add)
                swapExt(u, "avi")?.let(out::add)
                swapExt(u, "ts")?.let(out::add)
                swapExt(u, "m3u8")?.let(out::add)
                dropExt(u)?.let(out::add)
            }
            lower.endsWith(".mkv") || lower.endsWith(".avi") -> {
                swapExt(u, "mp4")?.let(out::add)
                swapExt(u, "ts")?.let(out::add)
                swapExt(u, "m3u8")?.let(out::add)
                dropExt(u)?.let(out::add)
            }
            lower.endsWith(".m3u8") -> {
                swapExt(u, "ts")?.let(out::add)
                dropExt(u)?.let(out::add)
            }
            lower.endsWith(".ts") -> {
                swapExt(u, "m3u8")?.let(out::add)
                dropExt(u)?.let(out::add)
            }
            else -> {
                // With no known extension, each candidate suffix is appended rather than replaced.
                out.add("$u.mp4")
                out.add("$u.mkv")
                out.add("$u.ts")
                out.add("$u.m3u8")
            }
        }
        return out.toList()
    }

    private fun swapExt(u: String, newExt: String): String? {
        val idx = u.lastIndexOf('.')
        if (idx <= u.lastIndexOf('/')) return null
        return u.substring(0, idx + 1) + newExt
    }

    private fun dropExt(u: String): String? {
        val idx = u.lastIndexOf('.')
        if (idx <= u.lastIndexOf('/')) return null
        return u.substring(0, idx)
    }

    private fun applySubtitleSize() {
        lifecycleScope.launch {
            // 2..10 aralığında normalleştir (özellikle 10 üst limit)
            val font = AppPrefs.subtitleFontPctFlow(this@PlayerActivity).first().coerceIn(2, 10)
            val outline = AppPrefs.subtitleOutlineFlow(this@PlayerActivity).first()
            val pad = AppPrefs.subtitlePaddingPctFlow(this@PlayerActivity).first().coerceIn(0, 20)

            val sv = binding.playerView.findViewById<SubtitleView>(androidx.media3.ui.R.id.exo_subtitles)
            if (sv != null) {
                // Stream'e gömülü altyazı stilini ezebilmek için Exo'nun embedded style'ını kapat.
                sv.setApplyEmbeddedStyles(false)
                // A value of 2..10 percent becomes a 0.02..0.10 fraction, and padding of 0..20
                // becomes 0..0.20.
                sv.setFractionalTextSize(font / 100f)
                sv.setBottomPaddingFraction(pad / 100f)
                val edge = if (outline) CaptionStyleCompat.EDGE_TYPE_OUTLINE else CaptionStyleCompat.EDGE_TYPE_NONE
                val stroke = android.graphics.Color.BLACK
                sv.setStyle(
                    CaptionStyleCompat(
                        android.graphics.Color.WHITE, // text
                        android.graphics.Color.TRANSPARENT, // background
                        android.graphics.Color.TRANSPARENT, // window
                        edge,
                        stroke, // edge color (gerekliyse)
                        null // no typeface
                    )
                )
            }
        }
    }

    private fun startPositionSaver() {
        // Cancelling first keeps only one save loop alive. A missing key or an unsupported type
        // still leaves the old loop cancelled.
        positionSaverJob?.cancel()
        val key = contentKey
        if (key.isNullOrBlank()) return

        // A null contentType makes !! throw inside runCatching, which yields null and stops here
        // like an unknown name.
        val t = runCatching { ContentType.valueOf(contentType!!) }.getOrNull()
        if (t != ContentType.MOVIE && t != ContentType.SERIES_EPISODE) return

        positionSaverJob = lifecycleScope.launch {
            // The first save happens 10 s after start, not immediately. The loop ends only when
            // the job is cancelled or lifecycleScope is cancelled on destroy.
            while (true) {
                delay(10_000)
                savePositionOnce()
            }
        }
    }

}
