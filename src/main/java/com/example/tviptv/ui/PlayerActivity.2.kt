package com.example.tviptv.ui

import android.util.Log
import androidx.lifecycle.lifecycleScope
import androidx.media3.exoplayer.ExoPlayer
import com.example.tviptv.AppPrefs
import com.example.tviptv.databinding.ActivityPlayerBinding
import com.example.tviptv.localization.uiText
import com.example.tviptv.player.PlaybackSelectionStore
import com.example.tviptv.subtitles.SubtitleDelayPolicy
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient

class PlayerActivity : ResponsiveTvActivity() {

    // UI
    private lateinit var binding: ActivityPlayerBinding

    // State
    private var contentKey: String? = null
    private var contentType: String = ""
    private var contentId: Long = -1
    private var subtitlesForcedOff: Boolean = false
    private var currentSubtitleDelayMs: Long = 0L
    private var savedSelectionAppliedToUrl: String? = null

    // last context used for auto subtitle lookup
    private var resolvedLookupContext: SubtitleLookupContext? = null

    // Live list
    private var liveIds: LongArray? = null
    private var liveTitles: Array<String>? = null
    private var liveIndex: Int = -1

    // Player
    private var player: ExoPlayer? = null

    // url aktualno pokrenut
    private var currentUrl: String? = null

    // playback retries
    private var maxPlaybackAttempts: Int = 1

    // audio language selection
    private var autoAudioLanguage: Boolean = true
    private var preferredAudioLanguages: List<String> = emptyList()

    private fun completeInitialization(httpClient: OkHttpClient) {
        runCatching { initPlayer(httpClient) }
            .onFailure {
                Log.e("TvIptvPlayer", "Player initialization failed", it)
                toast(uiText(com.example.tviptv.R.string.runtime_player_could_not_be_started_on_this_a574c7a7))
                finish()
                // finish() does not end this method, and everything below needs the player.
                return
            }

        applySubtitleSize()
        hookCcButtonToUnifiedSubtitles()

        contentKey = intent.getStringExtra("extra_content_key")
        contentType = intent.getStringExtra("extra_content_type").orEmpty()
        contentId = intent.getLongExtra("extra_content_id", -1)
        subtitlesForcedOff = PlaybackSelectionStore.read(this, contentKey).subtitlesOff

        // live lista
        liveIds = intent.getLongArrayExtra("extra_live_ids")
        liveTitles = intent.getStringArrayExtra("extra_live_titles")
        liveIndex = intent.getIntExtra("extra_live_index", -1)

        recordFaza4OpenStats()

        val url = intent.getStringExtra("extra_url").orEmpty()
        if (url.isBlank()) {
            toast(uiText(com.example.tviptv.R.string.runtime_missing_url_721538a0))
            finish()
            return
        }

        currentUrl = url
        // A missing extra (-1) or zero both mean starting from the beginning.
        val startMs = intent.getLongExtra("extra_start_pos_ms", -1L).takeIf { it > 0 }
        play(url = url, startPosMs = startMs, isInitialStart = true)
        startPositionSaver()

        // Playback has already started, so until these preferences load it runs with the defaults
        // above: one attempt, no subtitle delay and automatic audio language.
        lifecycleScope.launch {
            try {
                val retriesUi = AppPrefs.playbackMaxRetriesFlow(this@PlayerActivity).first()
                // The UI setting counts retries, so one is added for the first try: 3 retries give
                // 4 attempts, and any value is kept within 1 to 8 attempts.
                maxPlaybackAttempts = (retriesUi + 1).coerceIn(1, 8)

                currentSubtitleDelayMs = SubtitleDelayPolicy
                    .clamp(AppPrefs.subtitleDelayMsFlow(this@PlayerActivity).first())
                    .toLong()

                // Audio helpers
                autoAudioLanguage = AppPrefs.audioAutoFlow(this@PlayerActivity).first()
                // Separators may be mixed and codes repeated; each code is kept once in first-seen
                // order, and an empty result falls back to the default list.
                preferredAudioLanguages = AppPrefs.audioLangsFlow(this@PlayerActivity).first()
                    .split(',', ';', ' ', '\n', '\t')
                    .map { normalizeLanguage(it) }
                    .filter { it.isNotBlank() }
                    .distinct()
                    .ifEmpty { listOf("hr", "en", "bs", "sr", "de") }

                // Cleared before saved selections are applied again with the audio preferences
                // just loaded.
                savedSelectionAppliedToUrl = null
                player?.let { applySavedTrackSelections(it) }

                // Subtitle lookup context; a failed lookup keeps the previous one
                runCatching {
                    val ctx = buildSubtitleLookupContext()
                    resolvedLookupContext = ctx
                    if (ctx.displayTitle.isNotBlank()) {
                        binding.tvPlayerTitle.text = ctx.displayTitle
                    }
                }

                // Auto subtitles
                maybeAutoSubtitles()
            } catch (e: CancellationException) {
                // Rethrown so that cancelling the coroutine when the activity is destroyed is not
                // swallowed by the general catch below.
                throw e
            } catch (e: Throwable) {
                // Playback continues with the defaults.
                Log.w("TvIptvPlayer", "Optional player preferences could not be loaded", e)
            }
        }
    }

    companion object
}
