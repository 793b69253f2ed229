package com.example.tviptv.ui

import android.content.BroadcastReceiver
import android.content.Context
import android.media.AudioManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import androidx.media3.datasource.okhttp.OkHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import com.example.tviptv.R
import com.example.tviptv.databinding.ActivityPlayerBinding
import com.example.tviptv.localization.uiText
import com.example.tviptv.player.ui.BrightnessVolumeControl
import com.example.tviptv.subtitles.SubtitleManager
import com.example.tviptv.ui.util.TvLongPressController
import com.example.tviptv.util.DisplayTextUtil
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class PlayerActivity : ResponsiveTvActivity() {

    companion object {
        private const val TAG = "TvIptvPlayer"

        const val EXTRA_URL = "extra_url"
        const val EXTRA_TITLE = "extra_title"

        const val EXTRA_CONTENT_TYPE = "extra_content_type"
        const val EXTRA_CONTENT_ID = "extra_content_id"
        const val EXTRA_CONTENT_KEY = "extra_content_key"

        const val EXTRA_POSTER_URL = "extra_poster_url"
        const val EXTRA_SERIES_TITLE = "extra_series_title"
        const val EXTRA_SERIES_YEAR = "extra_series_year"
        const val EXTRA_SEASON_NUMBER = "extra_season_number"
        const val EXTRA_EPISODE_NUMBER = "extra_episode_number"
        const val EXTRA_EPISODE_TITLE = "extra_episode_title"
        const val EXTRA_EPISODE_METADATA_RESOLVED = "extra_episode_metadata_resolved"

        // Live channel group playlist
        const val EXTRA_LIVE_IDS = "extra_live_ids"
        const val EXTRA_LIVE_TITLES = "extra_live_titles"
        const val EXTRA_LIVE_INDEX = "extra_live_index"

        const val EXTRA_START_POS_MS = "extra_start_pos_ms"
    }

    private lateinit var binding: ActivityPlayerBinding

    private var player: ExoPlayer? = null
    private var okHttpDataSourceFactory: OkHttpDataSource.Factory? = null

    private var playToken: Long = 0L
    private var currentUrl: String = ""
    private var savedSelectionAppliedToUrl: String? = null
    private var playCandidates: List<String> = emptyList()
    private var playCandidateIndex: Int = 0
    private var playbackErrorDialogVisible = false
    private var autoSubsTried = false
    private var subtitlesForcedOff = false
    private var subtitleJob: Job? = null
    private var subtitleProgressDialog: AlertDialog? = null
    private var subManager: SubtitleManager? = null

    // Timed subtitle delay (milliseconds). Positive means later, negative means earlier.
    private var currentSubtitleDelayMs: Long = 0L
    private var currentSubtitleUrl: String? = null
    private var currentSubtitleLang: String? = null
    private var contentType: String = ""
    private var contentId: Long = -1L

    private var liveIds: LongArray? = null
    private var liveTitles: Array<String>? = null
    private var liveIndex: Int = -1

    private var positionSaverJob: Job? = null
    private var contentKey: String? = null
    private var resolvedLookupContext: SubtitleLookupContext? = null
    private var controllerVisible = false
    private var controllerVisibleFully = false
    private var isLocked = false
    private var batteryReceiver: BroadcastReceiver? = null
    private var batteryLevel: Int? = null
    private var batteryCharging: Boolean? = null
    private var audioRecoveryAttempt: Int = 0
    private var maxPlaybackAttempts: Int = 4
    private var autoAudioLanguage: Boolean = true
    private var preferredAudioLanguages: List<String> = listOf("hr", "en", "bs", "sr", "de")

    private val audioManager: AudioManager by lazy {
        getSystemService(Context.AUDIO_SERVICE) as AudioManager
    }

    /**
     * Bound to the main looper so clockTick updates the view on the UI thread.
     */
    private val clockHandler = Handler(Looper.getMainLooper())
    private val clockFormat = SimpleDateFormat("HH:mm", Locale.getDefault())

    // Refreshes the clock and re-posts itself for the next minute boundary.
    private val clockTick = object : Runnable {
        override fun run() {
            updateClock()
            // Delay to the next multiple of 60 s of uptime: at uptime 125_000 ms, 125_000 % 60_000
            // = 5_000, so the next tick comes in 55_000 ms.
            val delay = 60_000L - SystemClock.uptimeMillis() % 60_000L
            // The raw delay is 1..60_000 ms, so only the lower bound applies: within the last
            // second before a boundary it waits 1 s instead.
            clockHandler.postDelayed(this, delay.coerceIn(1_000L, 60_000L))
        }
    }

    private val okLongPress = TvLongPressController()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = ActivityPlayerBinding.inflate(layoutInflater)
        setContentView(binding.root)

        val title = intent.getStringExtra(EXTRA_TITLE) ?: ""
        // Falls back to the app name when the extra is missing or the formatted title is blank.
        binding.tvPlayerTitle.text = DisplayTextUtil.titleWithYear(title, null).ifBlank { getString(R.string.app_name) }
        binding.ivBackPlayer.setOnClickListener { finish() }
        // The on-screen back button is hidden on television devices.
        if (isTelevisionDevice()) binding.ivBackPlayer.visibility = android.view.View.GONE
        binding.exoResize.setOnClickListener { v -> cycleAspectRatio() }
        binding.ivMediaInfo.setOnClickListener { showMediaInfoDialog() }
        binding.ivLock.setOnClickListener { toggleLock() }
        binding.btnAudio.setOnClickListener { openAudioTrackChooser() }
        binding.btnSubtitles.setOnClickListener { openUnifiedSubtitleChooser() }

        binding.playerView.setBrightnessControl(BrightnessVolumeControl(this))
        subManager = SubtitleManager(this)

        configureControllerForDevice()

        lifecycleScope.launch {
            val client = try {
                // Client creation runs on the IO dispatcher to keep it off the main thread.
                withContext(Dispatchers.IO) { playbackClient(this@PlayerActivity) }
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (error: Throwable) {
                Log.e(TAG, "Playback network initialization failed", error)
                toast(uiText(R.string.runtime_player_network_could_not_be_started_on_5aa5b8b8))
                finish()
                return@launch
            }
            // The IO switch can outlast the activity, so initialization is skipped once it is
            // finishing or destroyed.
            if (!isFinishing && !isDestroyed) completeInitialization(client)
        }
    }

}
