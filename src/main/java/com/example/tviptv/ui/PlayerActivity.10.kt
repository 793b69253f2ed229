package com.example.tviptv.ui

import android.util.Log
import androidx.lifecycle.lifecycleScope
import com.example.tviptv.AppPrefs
import com.example.tviptv.R
import com.example.tviptv.databinding.ActivityPlayerBinding
import com.example.tviptv.library.ContentType
import com.example.tviptv.localization.uiText
import com.example.tviptv.subtitles.SubtitleCandidate
import com.example.tviptv.subtitles.SubtitleDelayPolicy
import com.example.tviptv.subtitles.SubtitleManager
import com.example.tviptv.subtitles.SubtitleStore
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import java.util.concurrent.CancellationException

class PlayerActivity : ResponsiveTvActivity() {

    companion object

    private lateinit var binding: ActivityPlayerBinding
    private lateinit var subManager: SubtitleManager

    // Playback state
    private var contentKey: String? = null
    private var contentType: String? = null
    private var currentSubtitleUrl: String? = null
    private var currentSubtitleDelayMs: Long = 0L

    private var autoSubsTried = false
    private var subtitlesForcedOff = false

    /**
     * Loads subtitles once for movies and episodes: reuses a saved selection for the
     * current content if there is one, otherwise searches, downloads and applies the
     * candidate whose language ranks highest in the preferred language list.
     */
    private fun maybeAutoSubtitles() {
        // The flag is set before any other check, so this runs at most once per activity, even
        // when it returns early.
        if (autoSubsTried) return
        autoSubsTried = true

        if (subtitlesForcedOff) return
        if (!currentSubtitleUrl.isNullOrBlank()) return

        // A null or unknown content type is caught by runCatching and gives null, which ends the
        // method.
        val type = runCatching { ContentType.valueOf(contentType!!) }.getOrNull()
        if (type != ContentType.MOVIE && type != ContentType.SERIES_EPISODE) return

        lifecycleScope.launch {
            val autoEnabled = AppPrefs.subtitleAutoFlow(this@PlayerActivity).first()
            if (!autoEnabled) return@launch
            // Checked again after the suspending read, because subtitles may have been turned off
            // while it waited.
            if (subtitlesForcedOff) return@launch

            val valid = contentKey?.let { SubtitleStore.getValid(this@PlayerActivity, it) }
            if (valid != null) {
                currentSubtitleDelayMs = SubtitleDelayPolicy.clamp(valid.delayMs)
                val resumeSnapshot = capturePlaybackResumeSnapshot(pausePlayback = true)
                replayCurrentStreamAtSamePosition(valid.localPath, valid.language, resumeSnapshot)
                contentKey?.let { SubtitleStore.touch(this@PlayerActivity, it) }
                toast(uiText(
                    this@PlayerActivity,
                    R.string.runtime_subtitles_value_saved_a8d2eed2,
                    valid.language.uppercase(),
                ))
                return@launch
            }

            val lookup = buildSubtitleLookupContext()
            if (lookup.query.isBlank()) return@launch
            if (lookup.displayTitle.isNotBlank()) {
                binding.tvPlayerTitle.text = lookup.displayTitle
            }

            // A blank preference falls back to the default language order.
            val langsCsv = AppPrefs.subtitleLangsFlow(this@PlayerActivity).first().trim().ifBlank {
                "hr,sr,bs,en"
            }

            try {
                val candidates = subManager.search(
                    title = lookup.subtitleBaseTitle,
                    langsCsv = langsCsv,
                    type = lookup.type,
                    year = lookup.year,
                    season = lookup.seasonNumber,
                    episode = lookup.episodeNumber,
                )
                if (candidates.isEmpty()) return@launch

                val langOrder = langsCsv.split(',').map { it.trim().lowercase() }.filter { it.isNotBlank() }
                val best = candidates.minByOrNull { c ->
                    val idx = langOrder.indexOf(c.language.lowercase())
                    // Languages not in the list rank 999, behind every listed one. With
                    // "hr,sr,bs,en", an "sr" candidate (1) beats "en" (3); on a tie, the earlier
                    // candidate wins.
                    if (idx < 0) 999 else idx
                } ?: candidates.first()

                // A failed download ends the attempt without a message.
                val localUri = subManager.downloadLink(best) ?: return@launch
                rememberExternalSubtitle(best, localUri)
                // Playback is paused and its position captured before the stream is replayed with
                // the subtitle, so it resumes at the same point.
                val resumeSnapshot = capturePlaybackResumeSnapshot(pausePlayback = true)
                replayCurrentStreamAtSamePosition(localUri, best.language, resumeSnapshot)
                toast(uiText(
                    this@PlayerActivity,
                    R.string.runtime_subtitles_value_b27d0423,
                    best.language.uppercase(),
                ))
            } catch (ce: CancellationException) {
                // Cancellation is rethrown so the coroutine still stops; every other failure is
                // only logged.
                throw ce
            } catch (err: Throwable) {
                Log.w("TvIptvPlayer", "Automatic subtitle load skipped", err)
            }
        }
    }

}
