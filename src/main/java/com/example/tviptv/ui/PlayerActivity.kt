/*
 * Plays one stream in a full-screen ExoPlayer that reads the network through an OkHttp client
 * built off the main thread, and adds remote-control, subtitle, audio-track, live-channel and
 * resume features around it. onCreate leads to completeInitialization, which builds the player,
 * reads the intent extras and calls play. play expands the URL into ordered candidates and
 * startPlaybackMedia loads one of them, while onPlayerError moves on to the next. Audio and
 * subtitle choices are stored per contentKey and applied again once per loaded URL when its tracks
 * appear. External subtitles are attached as a sidecar by replaying the same stream from the saved
 * position.
 */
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
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.BatteryManager
import android.text.InputType
import android.view.KeyEvent
import android.view.View
import android.widget.EditText
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.MimeTypes
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.upstream.DefaultLoadErrorHandlingPolicy
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.CaptionStyleCompat
import androidx.media3.ui.PlayerView
import androidx.media3.ui.SubtitleView
import com.example.tviptv.AppPrefs
import com.example.tviptv.ServiceLocator
import com.example.tviptv.databinding.DialogSubtitleProgressBinding
import com.example.tviptv.faza3.ItemKind
import com.example.tviptv.faza3.PlayerPrefs
import com.example.tviptv.faza3.UsageStats
import com.example.tviptv.library.ContentType
import com.example.tviptv.library.ContinueEntry
import com.example.tviptv.library.LibraryItem
import com.example.tviptv.library.LibraryStore
import com.example.tviptv.net.NetworkModule
import com.example.tviptv.player.PlaybackRetryPolicy
import com.example.tviptv.player.PlaybackSelectionStore
import com.example.tviptv.player.PlaybackSupport
import com.example.tviptv.player.PlayerRuntimeSettings
import com.example.tviptv.security.SensitiveDataRedactor
import com.example.tviptv.subtitles.SubtitleCandidate
import com.example.tviptv.subtitles.SubtitleDelayPolicy
import com.example.tviptv.subtitles.SubtitleSelection
import com.example.tviptv.subtitles.SubtitleStore
import com.example.tviptv.ui.episodes.EpisodeSubtitlePolicy
import com.example.tviptv.ui.navigation.RemoteKey
import com.example.tviptv.ui.util.DeltaToast
import com.example.tviptv.ui.util.SubtitleDelayDialog
import com.example.tviptv.ui.util.SystemUiUtil
import com.example.tviptv.util.MediaTitleNormalizer
import com.example.tviptv.util.SubtitleTimingUtil
import com.example.tviptv.util.WatchStateStore
import com.example.tviptv.xtream.EpgTimeFormatter
import java.util.LinkedHashSet
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import okhttp3.OkHttpClient

/**
 * The opt-in covers the whole activity, so any media3 API marked UnstableApi can be called
 * anywhere in it without further annotations.
 */
@androidx.annotation.OptIn(UnstableApi::class)
class PlayerActivity : ResponsiveTvActivity() {

    /**
     * Intent extra keys read in completeInitialization, buildSubtitleLookupContext,
     * savePositionOnce, openEpgDialog and the menus; code that launches the player must use these
     * exact names.
     */
    companion object {
        private const val TAG = "TvIptvPlayer"

        const val EXTRA_URL = "extra_url"
        const val EXTRA_TITLE = "extra_title"

        /**
         * Holds a ContentType name. Position saving, open stats and auto subtitles parse it with
         * ContentType.valueOf and skip themselves for any other string, while live checks compare
         * it with the literal LIVE.
         */
        const val EXTRA_CONTENT_TYPE = "extra_content_type"
        const val EXTRA_CONTENT_ID = "extra_content_id"
        /**
         * Key for watched state, continue entries, stored track choices and saved subtitles;
         * position saving, saved subtitles and the watched toggle do nothing without it.
         */
        const val EXTRA_CONTENT_KEY = "extra_content_key"

        const val EXTRA_POSTER_URL = "extra_poster_url"
        const val EXTRA_SERIES_TITLE = "extra_series_title"
        const val EXTRA_SERIES_YEAR = "extra_series_year"
        const val EXTRA_SEASON_NUMBER = "extra_season_number"
        const val EXTRA_EPISODE_NUMBER = "extra_episode_number"
        const val EXTRA_EPISODE_TITLE = "extra_episode_title"
        /**
         * When true, buildSubtitleLookupContext takes season and episode only from the extras and
         * never guesses them from the title.
         */
        const val EXTRA_EPISODE_METADATA_RESOLVED = "extra_episode_metadata_resolved"

        // Live channel group playlist
        const val EXTRA_LIVE_IDS = "extra_live_ids"
        /**
         * Parallel to EXTRA_LIVE_IDS: the title at an index names the channel whose id sits at the
         * same index.
         */
        const val EXTRA_LIVE_TITLES = "extra_live_titles"
        /**
         * Position of the current channel inside EXTRA_LIVE_IDS; -1 when missing, and zapBy resets
         * any out-of-range value to 0 before moving.
         */
        const val EXTRA_LIVE_INDEX = "extra_live_index"

        /**
         * Resume position in milliseconds; only values above 0 are used, so 0 or a missing extra
         * starts the item at its default position.
         */
        const val EXTRA_START_POS_MS = "extra_start_pos_ms"
    }

    private lateinit var binding: ActivityPlayerBinding

    /**
     * Null until initPlayer finishes and again after onDestroy; most methods and delayed callbacks
     * return early while it is null.
     */
    private var player: ExoPlayer? = null
    /**
     * Kept so applyPlaybackHeaders can swap the default request headers on this shared factory
     * before each media item is loaded.
     */
    private var okHttpDataSourceFactory: OkHttpDataSource.Factory? = null

    /**
     * Bumped by every play call. playResolved compares the value it captured against this field
     * twice and drops its work when a newer request has started.
     */
    private var playToken: Long = 0L
    /**
     * URL given to the latest play call, which the retry dialog, reconnect and subtitle replays
     * reload; it is not changed when onPlayerError moves to another candidate.
     */
    private var currentUrl: String = ""
    // Stream URL the stored audio/subtitle choice was last applied to
    private var savedSelectionAppliedToUrl: String? = null
    /**
     * Ordered URLs for the current play request, built in play; playCandidateIndex marks the one
     * being loaded, and only onPlayerError advances it.
     */
    private var playCandidates: List<String> = emptyList()
    private var playCandidateIndex: Int = 0
    /**
     * Keeps errors that arrive while the dialog is open from stacking more dialogs; each dialog
     * button and cancel clears it.
     */
    private var playbackErrorDialogVisible = false
    /**
     * Limits maybeAutoSubtitles to a single run per activity instance, even when that run exits
     * early.
     */
    private var autoSubsTried = false
    // Set when subtitles are turned off; cleared when a play request carries a subtitle URL.
    private var subtitlesForcedOff = false
    /**
     * Coroutine of the current subtitle search or pick; a new search or pick cancels it, and so
     * does cancelling the progress dialog.
     */
    private var subtitleJob: Job? = null
    private var subtitleProgressDialog: AlertDialog? = null
    internal lateinit var subManager: SubtitleManager

    // Timed subtitle delay (milliseconds). Positive means later, negative means earlier.
    private var currentSubtitleDelayMs: Long = 0L
    /**
     * Unshifted sidecar subtitle of the current play request. Null or blank means no external
     * subtitle, which also makes openSubtitleDelayDialog refuse to open.
     */
    internal var currentSubtitleUrl: String? = null
    /**
     * Written from the subtitleLang argument of every startPlaybackMedia call.
     */
    var currentSubtitleLang: String? = null
    /**
     * Empty when the extra is missing; zapBy leaves it unchanged while switching channels.
     */
    private var contentType: String = ""
    /**
     * -1 when the extra is missing; zapBy replaces it with the id of the new channel.
     */
    private var contentId: Long = -1L

    /**
     * Null unless the player was opened with a channel list; zapBy does nothing without it.
     */
    private var liveIds: LongArray? = null
    private var liveTitles: Array<String>? = null
    private var liveIndex: Int = -1

    /**
     * Periodic save loop from startPositionSaver; cancelled and replaced by each call there and
     * cancelled in onDestroy.
     */
    private var positionSaverJob: Job? = null
    /**
     * zapBy rewrites it to LIVE: followed by the new channel id.
     */
    internal var contentKey: String? = null
    // last context used for auto subtitle lookup
    private var resolvedLookupContext: SubtitleLookupContext? = null
    /**
     * controllerVisible follows the listener's visibility flag; controllerVisibleFully is
     * PlayerView's stricter check, and dispatchKeyEvent uses it to decide whether OK and D-pad
     * keys act directly or go to the controller.
     */
    private var controllerVisible = false
    private var controllerVisibleFully = false
    /**
     * While true, dispatchKeyEvent swallows nearly every key and updateLockUi keeps the controller
     * disabled.
     */
    private var isLocked = false
    private var batteryReceiver: BroadcastReceiver? = null
    private var batteryLevel: Int? = null
    private var batteryCharging: Boolean? = null
    /**
     * Offset into the channel-sorted audio candidates for the next recovery attempt; play resets
     * it to 0 and scheduleAudioRecovery bumps it after each attempt.
     */
    private var audioRecoveryAttempt: Int = 0
    /**
     * Upper bound of candidate URLs for the retry toast and PlaybackRetryPolicy; it stays 1 until
     * the retry preference is read after the first play call.
     */
    private var maxPlaybackAttempts: Int = 1
    /**
     * Lets applySavedTrackSelections fall back to the preferred list when no audio language is
     * stored for the content.
     */
    private var autoAudioLanguage: Boolean = true
    /**
     * Normalized two-letter codes, tried in order; replaced from preferences at startup and
     * refilled with this default list if parsing leaves nothing.
     */
    private var preferredAudioLanguages: List<String> = listOf("hr", "en", "bs", "sr", "de")

    /**
     * Created on the first volume key press; adjustVolume reads and changes STREAM_MUSIC through
     * it.
     */
    private val audioManager: AudioManager by lazy {
        getSystemService(Context.AUDIO_SERVICE) as AudioManager
    }

    private val clockHandler = Handler(Looper.getMainLooper())
    /**
     * Hours and minutes in 24-hour form, using the default locale taken when the activity is
     * created.
     */
    private val clockFormat = SimpleDateFormat("HH:mm", Locale.getDefault())

    // Refreshes the clock and re-posts itself for the next minute boundary.
    private val clockTick = object : Runnable {
        override fun run() {
            updateClock()
            // Example: an uptime of 125,000 ms leaves 125,000 % 60,000 = 5,000, so the next tick
            // comes 55,000 ms later; ticks therefore fall on whole minutes of device uptime.
            val delay = 60_000L - SystemClock.uptimeMillis() % 60_000L
            // A remainder of, say, 59,500 would give 500 ms; coerceIn raises it to 1,000 so two
            // ticks are never posted almost back to back.
            clockHandler.postDelayed(this, delay.coerceIn(1_000L, 60_000L))
        }
    }

    /**
     * Spans the ACTION_DOWN and ACTION_UP of one OK press: dispatchKeyEvent starts it on the first
     * down and asks release on up whether the long press already fired; onStop and onDestroy reset
     * it.
     */
    private val okLongPress = TvLongPressController()

    /**
     * Only wires the views here; the player is created later, after the playback OkHttp client has
     * been built on Dispatchers.IO.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = ActivityPlayerBinding.inflate(layoutInflater)
        setContentView(binding.root)

        val title = intent.getStringExtra(EXTRA_TITLE) ?: ""
        binding.tvPlayerTitle.text = DisplayTextUtil.titleWithYear(title, null).ifBlank { getString(R.string.app_name) }
        binding.ivBackPlayer.setOnClickListener { finish() }
        // On TV the back arrow is hidden and BACK is handled in dispatchKeyEvent instead.
        if (isTelevisionDevice()) binding.ivBackPlayer.visibility = android.view.View.GONE
        binding.exoResize.setOnClickListener { v -> cycleAspectRatio() }
        binding.ivMediaInfo.setOnClickListener { showMediaInfoDialog() }
        binding.ivLock.setOnClickListener { toggleLock() }
        binding.btnAudio.setOnClickListener { openAudioTrackChooser() }
        binding.btnSubtitles.setOnClickListener { openUnifiedSubtitleChooser() }

        binding.playerView.setBrightnessControl(BrightnessVolumeControl(this))
        subManager = SubtitleManager(this)

        configureControllerForDevice()

        // Client creation may do disk or network work, so it runs on Dispatchers.IO while the
        // activity keeps drawing.
        lifecycleScope.launch {
            val client = try {
                withContext(Dispatchers.IO) { NetworkModule.playbackOkHttp(this@PlayerActivity) }
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (error: Throwable) {
                Log.e(TAG, "Playback network initialization failed", error)
                toast(uiText(R.string.runtime_player_network_could_not_be_started_on_5aa5b8b8))
                finish()
                return@launch
            }
            // The suspension can outlive the activity, so the player is only built while the
            // activity is still alive.
            if (!isFinishing && !isDestroyed) completeInitialization(client)
        }
    }

    /**
     * Runs once the client exists. Order matters: the player must exist before play, and play runs
     * before the stored preferences are read, so the first load uses one attempt and zero subtitle
     * delay until the coroutine below updates them.
     */
    private fun completeInitialization(httpClient: OkHttpClient) {
        // onFailure is inline, so the return inside its lambda leaves completeInitialization and
        // nothing after the player build runs.
        runCatching { initPlayer(httpClient) }
            .onFailure {
                Log.e(TAG, "Player initialization failed", it)
                toast(uiText(com.example.tviptv.R.string.runtime_player_could_not_be_started_on_this_a574c7a7))
                finish()
                return
            }

        applySubtitleSize()
        hookCcButtonToUnifiedSubtitles()

        contentKey = intent.getStringExtra(EXTRA_CONTENT_KEY)
        contentType = intent.getStringExtra(EXTRA_CONTENT_TYPE).orEmpty()
        contentId = intent.getLongExtra(EXTRA_CONTENT_ID, -1)
        // Read before play so the very first load already disables the text track type when
        // subtitles were turned off for this content.
        subtitlesForcedOff = PlaybackSelectionStore.read(this, contentKey).subtitlesOff

        // live lista
        liveIds = intent.getLongArrayExtra(EXTRA_LIVE_IDS)
        liveTitles = intent.getStringArrayExtra(EXTRA_LIVE_TITLES)
        liveIndex = intent.getIntExtra(EXTRA_LIVE_INDEX, -1)

        // Runs once per activity with the intent's type and id; channel changes made by zapBy do
        // not record a new open.
        recordOpenStats()

        val url = intent.getStringExtra(EXTRA_URL).orEmpty()
        if (url.isBlank()) {
            toast(uiText(com.example.tviptv.R.string.runtime_missing_url_721538a0))
            finish()
            return
        }

        currentUrl = url
        // takeIf turns 0 and negative positions into null, which startPlaybackMedia treats as
        // start at the default position.
        val startMs = intent.getLongExtra(EXTRA_START_POS_MS, -1L).takeIf { it > 0 }
        play(url = url, resumePositionMs = startMs)
        startPositionSaver()

        // Preferences that only refine playback; play has already started, so a failure here must
        // not stop it.
        lifecycleScope.launch {
            try {
                val retriesUi = AppPrefs.playbackMaxRetriesFlow(this@PlayerActivity).first()
                // Preference plus one, clamped to 1..8. Example: 3 retries allow 4 attempts, 10
                // allow 8, and -1 still allows 1.
                maxPlaybackAttempts = (retriesUi + 1).coerceIn(1, 8)

                // Only later play calls use this delay when they shift a sidecar; a sidecar
                // already loaded keeps its shift.
                currentSubtitleDelayMs = SubtitleDelayPolicy
                    .clamp(AppPrefs.subtitleDelayMsFlow(this@PlayerActivity).first())
                    .toLong()

                // Audio helpers
                autoAudioLanguage = AppPrefs.audioAutoFlow(this@PlayerActivity).first()
                // Splits on commas, semicolons, spaces, newlines and tabs. Example: HRV; eng,de-AT
                // becomes hr, en, de after normalizeLanguage, and duplicates such as hr,hrv
                // collapse to one entry.
                preferredAudioLanguages = AppPrefs.audioLangsFlow(this@PlayerActivity).first()
                    .split(',', ';', ' ', '\n', '\t')
                    .map { normalizeLanguage(it) }
                    .filter { it.isNotBlank() }
                    .distinct()
                    .ifEmpty { listOf("hr", "en", "bs", "sr", "de") }

                // Clearing the marker lets applySavedTrackSelections run again for the URL already
                // loaded, now with the stored audio preferences; it still waits for a non-empty
                // track list.
                savedSelectionAppliedToUrl = null
                player?.let { applySavedTrackSelections(it) }

                // Subtitle lookup context; a failed lookup keeps the previous one
                runCatching {
                    // The title bar switches to the cleaned display title only when one could be
                    // built; a throw leaves both the title and resolvedLookupContext as they were.
                    val lookup = buildSubtitleLookupContext()
                    resolvedLookupContext = lookup
                    if (lookup.displayTitle.isNotBlank()) {
                        binding.tvPlayerTitle.text = lookup.displayTitle
                    }
                }

                // Auto subtitles
                maybeAutoSubtitles()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                // Any failure leaves the earlier values in place while playback continues.
                Log.w(TAG, "Optional player preferences could not be loaded", e)
            }
        }
    }

    /**
     * Sets how the controller behaves: on TV a touch does not hide it, and on both device kinds it
     * hides itself after 5 seconds.
     */
    private fun configureControllerForDevice() {
        binding.playerView.useController = true
        binding.playerView.controllerAutoShow = true

        // Делаем контролы фокусируемыми.
        binding.playerView.isFocusable = true
        binding.playerView.isFocusableInTouchMode = true
        // Focus starts on the player view so the first remote key reaches this activity's key
        // handling.
        binding.playerView.requestFocus()

        if (isTelevisionDevice()) {
            binding.playerView.controllerHideOnTouch = false
            binding.playerView.controllerShowTimeoutMs = 5000
        } else {
            binding.playerView.controllerHideOnTouch = true
            binding.playerView.controllerShowTimeoutMs = 5000
        }

        binding.playerView.setShowFastForwardButton(true)
        binding.playerView.setShowRewindButton(true)
        // Next and previous buttons are hidden; live channels are switched through keys in
        // dispatchKeyEvent.
        binding.playerView.setShowNextButton(false)
        binding.playerView.setShowPreviousButton(false)
        binding.playerView.setShowSubtitleButton(true)

        // Keeps the top bar in step with the controller and leaves immersive mode only while the
        // controller is visible.
        binding.playerView.setControllerVisibilityListener(
            PlayerView.ControllerVisibilityListener { visibility ->
                controllerVisible = visibility == View.VISIBLE
                controllerVisibleFully = binding.playerView.isControllerFullyVisible
                binding.playerTopBar.visibility = visibility
                SystemUiUtil.setImmersive(this, visibility != View.VISIBLE)
                if (isTelevisionDevice() && visibility == View.VISIBLE) {
                    // On TV, showing the controller moves focus to play/pause so OK acts on it
                    // straight away.
                    binding.playerView.findViewById<View>(androidx.media3.ui.R.id.exo_play_pause)?.requestFocus()
                }
            }
        )
    }

    /**
     * DefaultDataSource reads http(s) through the OkHttp factory and serves file, asset and
     * content URIs itself, so locally downloaded subtitle files load through the same factory;
     * renderers follow the decoder-mode setting.
     */
    private fun initPlayer(client: OkHttpClient) {
        okHttpDataSourceFactory = OkHttpDataSource.Factory(client)
        val baseFactory = DefaultDataSource.Factory(
            this,
            okHttpDataSourceFactory!!
        )

        // With this policy, the default retry rules for failed loads apply before an error reaches
        // onPlayerError.
        val mediaSourceFactory = DefaultMediaSourceFactory(baseFactory)
            .setLoadErrorHandlingPolicy(DefaultLoadErrorHandlingPolicy())

        val renderersFactory = PlayerRuntimeSettings.applyTo(
            DefaultRenderersFactory(this),
            PlayerRuntimeSettings.decoderMode(this)
        )

        val p = ExoPlayer.Builder(this)
            .setRenderersFactory(renderersFactory)
            .setMediaSourceFactory(mediaSourceFactory)
            .build()

        // Passing true makes the player request and react to audio focus on its own.
        p.setAudioAttributes(AudioAttributes.DEFAULT, true)

        binding.playerView.player = p
        binding.playerView.findViewById<SubtitleView?>(androidx.media3.ui.R.id.exo_subtitles)?.visibility = View.VISIBLE
        p.addListener(object : Player.Listener {
            // Every transition to READY restores the volume, checks the audio selection, schedules
            // three delayed recovery checks and applies stored choices; BUFFERING alone shows the
            // spinner.
            override fun onPlaybackStateChanged(playbackState: Int) {
                binding.pbPlayer.visibility = if (playbackState == Player.STATE_BUFFERING) View.VISIBLE else View.GONE
                if (playbackState == Player.STATE_READY) {
                    p.volume = 1f
                    ensureAudioTrackEnabled(p)
                    // Staggered checks at 300, 1200 and 2500 ms; each returns at once if another
                    // player has replaced this one or an audio format is already being decoded.
                    scheduleAudioRecovery(p, 300)
                    scheduleAudioRecovery(p, 1200)
                    scheduleAudioRecovery(p, 2500)
                    applySavedTrackSelections(p)
                }
            }

            // Track changes are when a freshly loaded item first reports its tracks, so the stored
            // selection pass usually succeeds here.
            override fun onEvents(player: Player, events: Player.Events) {
                // При смене дорожек или состояния проверяем, что аудио включено.
                if (events.contains(Player.EVENT_TRACKS_CHANGED) || events.contains(Player.EVENT_PLAYBACK_STATE_CHANGED)) {
                    ensureAudioTrackEnabled(p)
                    applySavedTrackSelections(p)
                }
            }

            // Order of handling: a live window overrun is restarted in place, stale errors from an
            // earlier candidate are ignored, then the next candidate is tried, and only when none
            // is left does the error dialog appear.
            override fun onPlayerError(error: PlaybackException) {
                binding.pbPlayer.visibility = View.GONE
                val p = player ?: return

                // Matched by the simple class name of the cause. A live stream that fell behind
                // its window restarts at the default position instead of counting as a failed
                // candidate.
                val rootCause = error.cause?.javaClass?.simpleName
                if (rootCause == "BehindLiveWindowException") {
                    Log.w(TAG, "BehindLiveWindowException -> seekToDefaultPosition + retry")
                    p.seekToDefaultPosition()
                    p.prepare()
                    p.playWhenReady = true
                    return
                }

                val erroredUri = p.currentMediaItem?.localConfiguration?.uri?.toString()
                val expectedUri = playCandidates.getOrNull(playCandidateIndex)
                // Example: candidate 2 is now loading but a late error still names candidate 1's
                // URI; the two differ, so the error is dropped and the index stays at 2.
                if (expectedUri != null && erroredUri != null && erroredUri != expectedUri) {
                    Log.w(TAG, "Ignoring stale player error uri=${SensitiveDataRedactor.redact(erroredUri)} code=${error.errorCodeName}")
                    return
                }

                // Авто-фолбек: пробуем следующий URL, если текущий не поднялся.
                val maxAttempts = minOf(playCandidates.size, maxPlaybackAttempts)
                // A negative result from the policy means no candidate is left, and nextUrl stays
                // null.
                val nextIndex = PlaybackRetryPolicy.nextCandidateIndex(
                    playCandidateIndex,
                    playCandidates.size,
                    maxPlaybackAttempts,
                )
                val nextUrl = nextIndex.takeIf { it >= 0 }?.let {
                    playCandidateIndex = it
                    playCandidates[playCandidateIndex]
                }

                if (nextUrl != null) {
                    // The position and play intent are taken before the switch, so the next
                    // candidate resumes where this one stopped; the player is not paused.
                    val snapshot = capturePlaybackResumeSnapshot(pausePlayback = false)
                    // Example: 12 candidates with 4 attempts allowed, moving from index 0 to 1,
                    // shows 2 of 4.
                    toast(uiText(R.string.runtime_retry_value_value_7e3e06c8, playCandidateIndex + 1, maxAttempts))
                    lifecycleScope.launch {
                        // Goes to startPlaybackMedia directly, so playToken, currentUrl and the
                        // candidate list stay as they are and the next error continues from the
                        // new index.
                        startPlaybackMedia(
                            nextUrl,
                            resumePositionMs = snapshot.positionMs,
                            resumePlayWhenReady = snapshot.playWhenReady,
                        )
                    }
                    return
                }

                // Reached when the policy gives no further candidate.
                showPlaybackError(error)
            }
        })
        player = p
    }

    /**
     * The headers are set on the shared OkHttp factory, so they apply to requests opened after
     * this call.
     */
    private fun applyPlaybackHeaders(url: String) {
        okHttpDataSourceFactory?.setDefaultRequestProperties(
            NetworkModule.playbackHeaders(applicationContext, url)
        )
    }

    /**
     * Loads one URL immediately and starts it. It sets currentSubtitleLang but not currentUrl or
     * the candidates, so restarts that must be retryable go through play.
     */
    fun startPlaybackMedia(
        url: String,
        mimeOverride: String? = null,
        subtitleUrl: String? = null,
        subtitleLang: String? = null,
        resumePositionMs: Long? = null,
        resumePlayWhenReady: Boolean? = null,
    ) {
        val p = player ?: return
        currentSubtitleLang = subtitleLang
        applyPlaybackHeaders(url)

        // An explicit MIME type is set only for HLS, DASH and SmoothStreaming; anything else is
        // left for the player to detect from the content.
        val mimeType = mimeOverride ?: PlaybackSupport.guessMimeType(url, PlaybackSupport.Kind.UNKNOWN)
        val media = MediaItem.Builder()
            .setUri(Uri.parse(url))
            .setMediaMetadata(
                MediaMetadata.Builder()
                    .setTitle(binding.tvPlayerTitle.text?.toString().orEmpty())
                    .build()
            )
            .also { builder ->
                val supportedMimeTypes = setOf(
                    MimeTypes.APPLICATION_M3U8,
                    MimeTypes.APPLICATION_MPD,
                    MimeTypes.APPLICATION_SS,
                )
                if (!mimeType.isNullOrBlank() && mimeType in supportedMimeTypes) {
                    builder.setMimeType(mimeType)
                }
            }

        // The subtitle format comes from the file ending, case-insensitive. Example: a path ending
        // in .ASS is read as SSA, and unknown endings, including ones followed by a query string,
        // are read as SubRip.
        if (!subtitleUrl.isNullOrBlank()) {
            val subtitleMimeType = when {
                subtitleUrl.endsWith(".vtt", ignoreCase = true) -> MimeTypes.TEXT_VTT
                subtitleUrl.endsWith(".srt", ignoreCase = true) -> MimeTypes.APPLICATION_SUBRIP
                subtitleUrl.endsWith(".ass", ignoreCase = true) || subtitleUrl.endsWith(".ssa", ignoreCase = true) -> MimeTypes.TEXT_SSA
                else -> MimeTypes.APPLICATION_SUBRIP
            }
            // A null or blank language becomes und. The default selection flag lets the sidecar be
            // chosen without an explicit override.
            val subtitle = MediaItem.SubtitleConfiguration.Builder(Uri.parse(subtitleUrl))
                .setMimeType(subtitleMimeType)
                .setLanguage(subtitleLang?.trim()?.lowercase()?.ifBlank { "und" } ?: "und")
                .setSelectionFlags(C.SELECTION_FLAG_DEFAULT)
                .setRoleFlags(C.ROLE_FLAG_SUBTITLE)
                .build()
            media.setSubtitleConfigurations(listOf(subtitle))
        }

        // A zero or negative position loads the item without a start position, so it starts at its
        // default position.
        val safePositionMs = resumePositionMs?.coerceAtLeast(0L)
        if (safePositionMs != null && safePositionMs > 0L) {
            p.setMediaItem(media.build(), safePositionMs)
        } else {
            p.setMediaItem(media.build())
        }
        // Track parameters are set after prepare on every load: text is disabled exactly when
        // subtitlesForcedOff is true, and audio overrides from the previous item are dropped;
        // stored audio choices return through applySavedTrackSelections once the new tracks
        // arrive.
        p.prepare()
        p.playWhenReady = resumePlayWhenReady ?: true

        // Если субтитры выключены — фиксируем это на уровне trackSelectionParameters.
        p.trackSelectionParameters = p.trackSelectionParameters
            .buildUpon()
            // Отключаем тип, а не выбираем случайную группу.
            .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, subtitlesForcedOff)
            .setTrackTypeDisabled(C.TRACK_TYPE_AUDIO, false)
            .clearOverridesOfType(C.TRACK_TYPE_AUDIO)
            .build()

        p.volume = 1f

        // На старте всегда показываем слой субтитров.
        binding.playerView.findViewById<SubtitleView?>(androidx.media3.ui.R.id.exo_subtitles)?.visibility = View.VISIBLE

    }

    /**
     * Starts a fresh play request: records the URL and sidecar, resets per-request state, builds
     * the candidate list and hands the first candidate to playResolved in a coroutine. The retry
     * dialog, reconnect, subtitle replays and channel changes all restart through here.
     */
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
        // Cleared so stored audio and subtitle choices are applied again to the new item.
        savedSelectionAppliedToUrl = null
        audioRecoveryAttempt = 0
        Log.d(TAG, "play requested url=${SensitiveDataRedactor.redact(url)} subtitle=${SensitiveDataRedactor.redact(subtitleUrl)}")

        // Every request gets a new token; playResolved drops its result if another request has
        // started meanwhile.
        playToken += 1
        val token = playToken

        // Candidate order: the original URL, its scheme-swapped twin, then the format fallbacks
        // followed by their scheme-swapped twins.
        val primary = playbackFallbacks(url)
        // LinkedHashSet keeps first-seen order and drops repeats, for example when a fallback
        // equals a twin already added.
        val candidateSet = LinkedHashSet<String>()
        candidateSet.add(url)
        swapScheme(url)?.let { candidateSet.add(it) }
        for (p in primary) candidateSet.add(p)
        for (p in primary) swapScheme(p)?.let { candidateSet.add(it) }
        // Example: an http URL ending in .mp4 gives the URL, its https twin, the .mkv, .avi, .ts,
        // .m3u8 and extension-less variants, then the https twins of those five, twelve entries in
        // all.
        playCandidates = candidateSet.toList()
        playCandidateIndex = 0

        val initial = playCandidates.firstOrNull() ?: url
        // The MIME guess is taken from the first candidate only; fallbacks loaded by onPlayerError
        // pass no override and get their own guess in startPlaybackMedia.
        val mime = PlaybackSupport.guessMimeType(initial, PlaybackSupport.Kind.UNKNOWN)

        lifecycleScope.launch {
            playResolved(token, this@PlayerActivity, subtitleUrl, initial, mime, subtitleLang, resumePositionMs, resumePlayWhenReady)
        }
    }

    // Shifts the sidecar subtitle by the current delay, then starts the media unless a later call
    // to play has taken over meanwhile. currentSubtitleUrl keeps the unshifted source.
    private suspend fun playResolved(
        token: Long,
        activity: PlayerActivity,
        subtitleUrl: String?,
        url: String,
        mime: String?,
        subtitleLang: String?,
        resumePositionMs: Long?,
        resumePlayWhenReady: Boolean?,
    ) {
        // Checked before any work, because several play calls can launch coroutines before the
        // first one runs.
        if (token != playToken) return
        val shiftedSubtitleUrl = try {
            activity.applySubtitleDelayIfNeeded(subtitleUrl) ?: subtitleUrl
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            Log.w(TAG, "Subtitle delay could not be applied", e)
            subtitleUrl
        }
        // Checked again after the suspension: a newer play request or a closing activity must not
        // receive this older media item.
        if (token != playToken || isFinishing || isDestroyed) return
        startPlaybackMedia(url, mime, shiftedSubtitleUrl, subtitleLang, resumePositionMs, resumePlayWhenReady)
    }

    /**
     * Returns the URL with http and https exchanged, or null for any other scheme, so non-http
     * sources get no twin candidate.
     */
    private fun swapScheme(u: String): String? {
        return when {
            u.startsWith("http://", ignoreCase = true) -> "https://" + u.substringAfter("http://")
            u.startsWith("https://", ignoreCase = true) -> "http://" + u.substringAfter("https://")
            else -> null
        }
    }

    /**
     * Position clamped to zero or more, plus the play intent, as they stood when the snapshot was
     * taken.
     */
    data class PlaybackResumeSnapshot(val positionMs: Long, val playWhenReady: Boolean)

    /**
     * With no player the snapshot is position 0 and not playing. Pausing is the default, so
     * callers that only want to read the state pass false.
     */
    fun capturePlaybackResumeSnapshot(pausePlayback: Boolean = true): PlaybackResumeSnapshot {
        val p = player
        val snapshot = PlaybackResumeSnapshot(
            positionMs = (p?.currentPosition ?: 0L).coerceAtLeast(0L),
            playWhenReady = p?.playWhenReady == true
        )
        if (pausePlayback) p?.pause()
        return snapshot
    }

    /**
     * Shows a single error dialog offering a fresh retry or closing the player; it is skipped
     * while the activity is finishing or destroyed.
     */
    private fun showPlaybackError(error: PlaybackException) {
        if (playbackErrorDialogVisible || isFinishing || isDestroyed) return
        playbackErrorDialogVisible = true
        // Taken when the dialog opens, so Try again resumes where the failed candidates stopped
        // rather than wherever the player sits later.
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
                // A full play: the candidate list is rebuilt from currentUrl, the first candidate
                // is tried again, and playback starts even if it was paused.
                play(
                    url = currentUrl,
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
                // Dismissing with back clears the flag without retrying or closing.
                playbackErrorDialogVisible = false
            }
            .show()
    }

    /**
     * Reloads the current stream with another sidecar at the same position. The default snapshot
     * is evaluated at call time and pauses the player before the reload, while the play state
     * saved in it is restored afterwards.
     */
    fun replayCurrentStreamAtSamePosition(subtitleUrl: String?, subtitleLang: String?, snapshot: PlaybackResumeSnapshot = capturePlaybackResumeSnapshot()) {
        // Only a non-blank sidecar clears the off switch and is saved as the chosen subtitle
        // language; a null sidecar leaves the stored choice untouched.
        if (!subtitleUrl.isNullOrBlank()) {
            subtitlesForcedOff = false
            PlaybackSelectionStore.saveSubtitle(this, contentKey, subtitleLang, off = false)
        }
        play(
            url = currentUrl,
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
        // Whitespace-only input gives no fallbacks; play still tries the original URL and its
        // scheme twin.
        if (u.isBlank()) return emptyList()
        val lower = u.lowercase(Locale.ROOT)
        val out = LinkedHashSet<String>()
        // Branches on the lower-cased ending: .mp4 tries .mkv, .avi, .ts, .m3u8 and no extension;
        // .mkv and .avi try .mp4, .ts, .m3u8 and none; .m3u8 and .ts try each other and none.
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
                // Without a known ending, the four extensions are appended to the whole URL.
                // Example: a path ending in /123 gives /123.mp4, /123.mkv, /123.ts and /123.m3u8.
                out.add("$u.mp4")
                out.add("$u.mkv")
                out.add("$u.ts")
                out.add("$u.m3u8")
            }
        }
        return out.toList()
    }

    /**
     * Replaces everything after the last dot, but only when that dot comes after the last slash,
     * so a dot in the host or a directory is never treated as an extension. Example: /a.b/film.mkv
     * with ts gives /a.b/film.ts, while /a.b/film gives null.
     */
    private fun swapExt(u: String, newExt: String): String? {
        val idx = u.lastIndexOf('.')
        if (idx <= u.lastIndexOf('/')) return null
        return u.substring(0, idx + 1) + newExt
    }

    /**
     * Same dot-after-slash rule as swapExt, but cuts the extension off together with its dot;
     * /a.b/film.ts gives /a.b/film.
     */
    private fun dropExt(u: String): String? {
        val idx = u.lastIndexOf('.')
        if (idx <= u.lastIndexOf('/')) return null
        return u.substring(0, idx)
    }

    /**
     * Reads the three subtitle style preferences and restyles the player's SubtitleView; called at
     * startup and after every size change.
     */
    private fun applySubtitleSize() {
        lifecycleScope.launch {
            // 2..10 aralığında normalleştir (özellikle 10 üst limit)
            val font = AppPrefs.subtitleFontPctFlow(this@PlayerActivity).first().coerceIn(2, 10)
            val outline = AppPrefs.subtitleOutlineFlow(this@PlayerActivity).first()
            val pad = AppPrefs.subtitlePaddingPctFlow(this@PlayerActivity).first().coerceIn(0, 20)

            val sv = binding.playerView.findViewById<SubtitleView>(androidx.media3.ui.R.id.exo_subtitles)
            // If the layout has no exo_subtitles view, nothing is styled.
            if (sv != null) {
                // Stream'e gömülü altyazı stilini ezebilmek için Exo'nun embedded style'ını kapat.
                sv.setApplyEmbeddedStyles(false)
                // Example: font 5 gives 0.05, text 5 percent of the view height; padding 10 gives
                // a bottom padding of 10 percent of the height.
                sv.setFractionalTextSize(font / 100f)
                sv.setBottomPaddingFraction(pad / 100f)
                // Outline draws a black edge around white text; without it the text has no edge
                // and no background.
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

    /**
     * Restarts the 10-second save loop for the current content; nothing is scheduled without a
     * key.
     */
    private fun startPositionSaver() {
        positionSaverJob?.cancel()
        val key = contentKey
        if (key.isNullOrBlank()) return

        // A contentType that is not a ContentType name makes valueOf throw inside runCatching,
        // which yields null and stops here.
        val t = runCatching { ContentType.valueOf(contentType) }.getOrNull()
        // Only movies and series episodes get positions saved; live and series entries never do.
        if (t != ContentType.MOVIE && t != ContentType.SERIES_EPISODE) return

        positionSaverJob = lifecycleScope.launch {
            // The loop ends only by cancellation: the next call here, onDestroy, or lifecycleScope
            // ending with the activity.
            while (true) {
                delay(10_000)
                savePositionOnce()
            }
        }
    }

    /**
     * Writes one continue-watching record and sets the watched flag near the end; also called once
     * from onStop.
     */
    private suspend fun savePositionOnce() {
        val p = player ?: return
        val key = contentKey ?: return

        val pos = p.currentPosition
        val dur = p.duration
        // Live streams and not-yet-known durations report zero or a negative value, so nothing is
        // saved for them.
        if (dur <= 0L) return

        // Помечаем просмотренным, если досмотрели почти до конца
        val nearTheEnd = pos >= dur - 30_000L || pos >= (dur * 0.90).toLong()
        // This path only sets the flag and never clears it, so rewinding afterwards leaves the
        // content marked watched.
        if (dur > 0 && nearTheEnd && contentType != "LIVE") WatchStateStore.setWatched(this, key, true)

        val type = runCatching { ContentType.valueOf(contentType) }.getOrNull()
        // The shown title is preferred, so a cleaned display title from the lookup context is what
        // the library stores.
        val title = binding.tvPlayerTitle.text?.toString().orEmpty().ifBlank { intent.getStringExtra(EXTRA_TITLE).orEmpty() }
        val posterUrl = intent.getStringExtra(EXTRA_POSTER_URL)
        // A movie with a known id also updates its library item; everything else only updates the
        // position entry.
        if (type == ContentType.MOVIE && contentId > 0) {
            LibraryStore.updateContinueItem(
                this,
                ContinueEntry(key, pos, dur),
                LibraryItem(key, ContentType.MOVIE, contentId, title, posterUrl)
            )
        } else {
            LibraryStore.updateContinue(this, ContinueEntry(key, pos, dur))
        }
    }

    /**
     * Sees every key before the views do. Order: OK while locked or with the controller not fully
     * shown, then lock handling, menu and volume keys, live zapping, EPG, VOD play and seek, BACK
     * on TV, revealing the controller, and finally volume releases; anything unhandled goes to
     * super.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        val p = player

        // OK long-press: toggle lock always; short press toggles play/pause only when controller is hidden.
        if (RemoteKey.isConfirm(event.keyCode) && (isLocked || !controllerVisibleFully)) {
            // Both down and up are consumed here, so the controller never receives this OK press;
            // other actions go to super.
            return when (event.action) {
                KeyEvent.ACTION_DOWN -> {
                    //블로킹 처리
                    if (isLocked) return true

                    // The first down arms the long press; a down with repeats, meaning the key is
                    // held, fires it at once.
                    if (event.repeatCount == 0) {
                        okLongPress.start {
                            toggleLock()
                        }
                    } else {
                        okLongPress.triggerNow { toggleLock() }
                    }
                    true
                }

                KeyEvent.ACTION_UP -> {
                    if (isLocked) {
                        // while locked, OK only toggles play/pause (avoid entering dialogs)
                        if (p?.isPlaying == true) p.pause() else p?.play()
                        true
                    } else {
                        // release reports whether the long press already toggled the lock; if it
                        // did, the short-press action is skipped.
                        val longPressed = okLongPress.release()
                        if (!longPressed) {
                            // Live content has no pause on OK; the press only brings up the
                            // controller.
                            if (contentType != "LIVE" && p != null) {
                                if (p.isPlaying) p.pause() else p.play()
                            } else {
                                // LIVE: OK opens controller only
                                binding.playerView.showController()
                            }
                        }
                        true
                    }
                }

                else -> super.dispatchKeyEvent(event)
            }
        }

        // When locked: block everything except BACK and allow media keys to control playback.
        if (event.action == KeyEvent.ACTION_DOWN) {
            if (isLocked) {
                // BACK is the only key that unlocks, and while locked it does not close the
                // player.
                if (RemoteKey.isBack(event.keyCode)) {
                    toggleLock()
                    return true
                }
                // Play, pause and play/pause still work while locked; all three are consumed even
                // when no player exists.
                if (event.keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE ||
                    event.keyCode == KeyEvent.KEYCODE_MEDIA_PLAY ||
                    event.keyCode == KeyEvent.KEYCODE_MEDIA_PAUSE
                ) {
                    if (p != null) {
                        when (event.keyCode) {
                            KeyEvent.KEYCODE_MEDIA_PAUSE -> p.pause()
                            KeyEvent.KEYCODE_MEDIA_PLAY -> p.play()
                            else -> if (p.isPlaying) p.pause() else p.play()
                        }
                    }
                    return true
                }
                // swallow everything else (including rewind/ffwd)
                return true
            }

            // Menu button
            when (event.keyCode) {
                // C, MENU and CAPTIONS open the full player menu for every content type.
                KeyEvent.KEYCODE_C, KeyEvent.KEYCODE_MENU, KeyEvent.KEYCODE_CAPTIONS -> {
                    openPlayerMenu()
                    return true
                }

                // Volume keys
                KeyEvent.KEYCODE_VOLUME_UP -> {
                    // Consumed here, so the system's default volume handling does not run;
                    // adjustVolume changes the stream itself with flags 0, which shows no system
                    // volume panel.
                    adjustVolume(true)
                    return true
                }
                KeyEvent.KEYCODE_VOLUME_DOWN -> {
                    adjustVolume(false)
                    return true
                }

                // Channel zap — LIVE
                KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_MEDIA_NEXT, KeyEvent.KEYCODE_PAGE_DOWN, KeyEvent.KEYCODE_CHANNEL_DOWN -> {
                    // Down and the other next keys move one channel forward in the intent's list,
                    // up moves one back.
                    if (contentType == "LIVE") {
                        zapBy(+1)
                        return true
                    }
                    // For other content the controller is shown but the event is not consumed, so
                    // it continues through the checks below and may reach super.
                    binding.playerView.showController()
                }
                KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_MEDIA_PREVIOUS, KeyEvent.KEYCODE_PAGE_UP, KeyEvent.KEYCODE_CHANNEL_UP -> {
                    if (contentType == "LIVE") {
                        zapBy(-1)
                        return true
                    }
                    binding.playerView.showController()
                }
            }

            // EPG hotkey — LIVE
            when (event.keyCode) {
                KeyEvent.KEYCODE_GUIDE, KeyEvent.KEYCODE_INFO -> {
                    // Only live content with a known id opens the EPG; otherwise the key
                    // continues.
                    if (contentType == "LIVE" && contentId > 0) {
                        openEpgDialog(contentId)
                        return true
                    }
                }
            }

            // Play/Pause and seek hotkeys — VOD/Series
            if (contentType != "LIVE" && p != null) {
                when (event.keyCode) {
                    KeyEvent.KEYCODE_HEADSETHOOK, KeyEvent.KEYCODE_BUTTON_SELECT,
                    KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, KeyEvent.KEYCODE_MEDIA_PLAY, KeyEvent.KEYCODE_MEDIA_PAUSE -> {
                        when (event.keyCode) {
                            KeyEvent.KEYCODE_MEDIA_PAUSE -> p.pause()
                            KeyEvent.KEYCODE_MEDIA_PLAY -> p.play()
                            else -> if (p.isPlaying) p.pause() else p.play()
                        }
                        return true
                    }

                    KeyEvent.KEYCODE_SPACE, KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER,
                    KeyEvent.KEYCODE_NUMPAD_ENTER, KeyEvent.KEYCODE_BUTTON_A -> {
                        // With the controller fully visible these keys fall through, so the
                        // focused controller button receives them.
                        if (!controllerVisibleFully) {
                            if (p.isPlaying) p.pause() else p.play()
                            return true
                        }
                    }

                    KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_MEDIA_REWIND -> {
                        if (!controllerVisibleFully) {
                            // Ten-second steps; seekBy stops at 0 but not at the end.
                            seekBy(-10_000)
                            return true
                        }
                    }

                    KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_MEDIA_FAST_FORWARD -> {
                        if (!controllerVisibleFully) {
                            seekBy(+10_000)
                            return true
                        }
                    }
                }
            }

            // Back: если контролы видны — закрыть их, иначе закрыть плеер
            if (RemoteKey.isBack(event.keyCode) && isTelevisionDevice()) {
                // On TV a first BACK hides a visible controller and a second one closes the
                // player; on other devices BACK goes to super.
                if (controllerVisible) {
                    binding.playerView.hideController()
                    return true
                }
                finish()
                return true
            }

            // DPAD/OK показать контролы, когда скрыты
            if (!controllerVisibleFully) {
                // Live OK and left/right presses reach this point and only reveal the controller;
                // the press is consumed so it does not also act on a button.
                when (event.keyCode) {
                    KeyEvent.KEYCODE_DPAD_CENTER,
                    KeyEvent.KEYCODE_ENTER,
                    KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE,
                    KeyEvent.KEYCODE_MEDIA_PLAY,
                    KeyEvent.KEYCODE_MEDIA_PAUSE,

                    KeyEvent.KEYCODE_DPAD_LEFT,
                    KeyEvent.KEYCODE_DPAD_RIGHT -> {
                        binding.playerView.showController()
                        return true
                    }
                }
            }
        }

        // Прячем индикаторы по отпусканию клавиш громкости
        if (event.action == KeyEvent.ACTION_UP) {
            // The up event schedules the overlay text to clear; adjustVolume on the down event
            // already removed any pending clear.
            when (event.keyCode) {
                KeyEvent.KEYCODE_VOLUME_UP, KeyEvent.KEYCODE_VOLUME_DOWN -> {
                    binding.playerView.postDelayed(binding.playerView.textClearRunnable, 800)
                    return true
                }
            }
        }

        return super.dispatchKeyEvent(event)
    }

    /**
     * Full player menu as a simple list dialog.
     * Remote-friendly: d-pad/arrow navigation + OK.
     */
    private fun openPlayerMenu() {
        // Builds label and action pairs in one list and shows the labels as a dialog; because each
        // label travels with its action, conditional entries cannot shift the mapping.
        val title = intent.getStringExtra(EXTRA_TITLE).orEmpty().ifBlank { uiText(R.string.runtime_player) }
        val isLive = contentType == "LIVE"
        // Read once for the toggle's label; the label stays until the menu is opened again.
        val watched = contentKey?.let { WatchStateStore.isWatched(this, it) } == true

        val items = buildList {
            add(uiText(R.string.runtime_audio_select_track) to { openAudioTrackChooser() })
            // Drops the audio overrides and the stored audio choice for this content.
            add(uiText(R.string.runtime_audio_reset_default) to {
                resetAudioTrackSelection()
            })
            add(uiText(R.string.runtime_subtitles_search_action) to { openOpenSubtitlesSearch() })
            add(uiText(R.string.runtime_subtitles_manual_search_action) to { promptSubtitleSearchQuery() })
            add(uiText(R.string.runtime_subtitles_synchronization_value, SubtitleDelayPolicy.format(currentSubtitleDelayMs)) to {
                openSubtitleDelayDialog()
            })
            add(uiText(R.string.runtime_subtitles_off_action) to {
                binding.playerView.subtitleView?.visibility = android.view.View.GONE
            })
            add(uiText(R.string.runtime_subtitle_size_smaller) to { changeSubtitleSize(-1) })
            add(uiText(R.string.runtime_subtitle_size_bigger) to { changeSubtitleSize(+1) })
            add(uiText(R.string.runtime_video_aspect_ratio) to { cycleAspectRatio() })

            // Live content gets no seek and no speed entries.
            if (!isLive) add(uiText(R.string.runtime_playback_seek_minus_30) to { seekBy(-30_000) })
            if (!isLive) add(uiText(R.string.runtime_playback_seek_plus_30) to { seekBy(+30_000) })
            if (!isLive) add(uiText(R.string.runtime_playback_speed_action) to { openPlaybackSpeedChooser() })

            add(uiText(R.string.runtime_stream_reconnect) to {
                // Reconnects the same media item in place: stop, prepare and seek back to the
                // saved position, without rebuilding candidates; for live, C.TIME_UNSET is passed
                // instead of the position.
                player?.let { p ->
                    val pos = p.currentPosition
                    p.stop()
                    setPremiumMessage(uiText(R.string.runtime_stream_reconnecting), null)
                    p.prepare()
                    p.seekTo(if (contentType == "LIVE") C.TIME_UNSET else pos.coerceAtLeast(0L))
                    p.playWhenReady = true
                }
            })

            // The action reads the current state when chosen, not the value captured for the
            // label.
            if (contentKey != null && !isLive) {
                val toggleTitle = if (watched) R.string.runtime_library_mark_unwatched else R.string.runtime_library_mark_watched
                add(uiText(toggleTitle) to {
                    contentKey?.let {
                        WatchStateStore.setWatched(this@PlayerActivity, it, !WatchStateStore.isWatched(this@PlayerActivity, it))
                    }
                })
            }
            add(uiText(R.string.runtime_stats_player_diagnostics) to { showPlayerDiagnosticsDialog() })
            add(uiText(if (isLive) R.string.runtime_live_epg else R.string.runtime_info_4b631f69) to {
                if (isLive) {
                    if (contentId > 0) openEpgDialog(contentId)
                } else {
                    showMediaInfoDialog()
                }
            })
        }

        // setItems passes the chosen position, which indexes items in label order; the action runs
        // before the dialog is dismissed.
        AlertDialog.Builder(this)
            .setTitle(title)
            .setItems(items.map { it.first }.toTypedArray()) { d, which ->
                items.getOrNull(which)?.second?.invoke()
                d.dismiss()
            }
            .setCancelable(true)
            .show()
    }


  /**
   * Flips the watched flag for contentKey and reports the new state; without a key only a toast
   * appears.
   */
  fun toggleWatchedFromPlayer() {
    val key = contentKey ?: return toast(uiText(this, R.string.runtime_no_library_key_cf2c240d))
    val wasWatched = WatchStateStore.isWatched(this, key)
    WatchStateStore.setWatched(this, key, !wasWatched)
    toast(
      if (!wasWatched) {
        uiText(this, R.string.runtime_marked_watched_9cbb86b8)
      } else {
        uiText(this, R.string.runtime_marked_unwatched_7ebde95d)
      },
    )
  }

  /**
   * Shows player state, content identity, candidate progress and subtitle settings as plain lines;
   * the stream URL passes through SensitiveDataRedactor first.
   */
  fun showPlayerDiagnosticsDialog() {
    val activePlayer = player ?: return toast(uiText(this, R.string.runtime_please_wait_5afeca73))
    val lines = buildList {
      add(uiText(this@PlayerActivity, R.string.runtime_state_value, playbackStateName(activePlayer.playbackState)))
      add(uiText(this@PlayerActivity, R.string.runtime_playing_value, activePlayer.isPlaying))
      add(uiText(this@PlayerActivity, R.string.runtime_position_value, formatDuration(activePlayer.currentPosition)))
      add(uiText(this@PlayerActivity, R.string.runtime_duration_value, formatDuration(activePlayer.duration)))
      add(
        uiText(
          this@PlayerActivity,
          R.string.runtime_buffered_value_percent,
          formatDuration(activePlayer.bufferedPosition),
          activePlayer.bufferedPercentage,
        ),
      )
      add(uiText(this@PlayerActivity, R.string.runtime_speed_value_times, String.format(java.util.Locale.US, "%.2f", activePlayer.playbackParameters.speed)))
      add(
        uiText(
          this@PlayerActivity,
          R.string.runtime_content_value_id_value,
          contentType.ifBlank { uiText(this@PlayerActivity, R.string.runtime_unknown_title) },
          contentId,
        ),
      )
      contentKey?.let { add(uiText(this@PlayerActivity, R.string.runtime_key_value, it)) }
      if (liveIndex >= 0) {
        add(uiText(this@PlayerActivity, R.string.runtime_live_index_value_value, liveIndex + 1, liveIds?.size ?: 0))
      }
      // The candidate count is raised to at least 1, so an empty list reads as 1 of 1.
      add(
        uiText(
          this@PlayerActivity,
          R.string.runtime_candidate_value_value,
          playCandidateIndex + 1,
          playCandidates.size.coerceAtLeast(1),
        ),
      )
      add(uiText(this@PlayerActivity, R.string.runtime_url_value, SensitiveDataRedactor.redact(currentUrl)))
      currentSubtitleUrl?.takeIf { it.isNotBlank() }?.let {
        add(uiText(this@PlayerActivity, R.string.runtime_subtitle_value, it))
        add(uiText(this@PlayerActivity, R.string.runtime_subtitle_language_value, currentSubtitleLang ?: "und"))
        add(uiText(this@PlayerActivity, R.string.runtime_subtitle_delay_value_ms, currentSubtitleDelayMs))
      }
    }
    AlertDialog.Builder(this)
      .setTitle(uiText(this, R.string.runtime_player_diagnostics_bfe15adf))
      .setMessage(lines.joinToString("\n"))
      .setPositiveButton(android.R.string.ok, null)
      .show()
  }

  /**
   * Unknown state numbers fall back to their decimal value.
   */
  private fun playbackStateName(state: Int): String {
    return when (state) {
      Player.STATE_IDLE -> uiText(this, R.string.runtime_idle_upper)
      Player.STATE_BUFFERING -> uiText(this, R.string.runtime_buffering_upper)
      Player.STATE_READY -> uiText(this, R.string.runtime_ready_upper)
      Player.STATE_ENDED -> uiText(this, R.string.runtime_ended_upper)
      else -> state.toString()
    }
  }

  /**
   * Example: 3,725,000 ms is 3,725 s and shows 1:02:05; 65,000 ms shows 01:05. Zero, negative
   * values and C.TIME_UNSET show --:--.
   */
  private fun formatDuration(ms: Long): String {
    if (ms <= 0L || ms == C.TIME_UNSET) return "--:--"
    val totalSeconds = ms / 1000L
    val hours = totalSeconds / 3600L
    val minutes = (totalSeconds % 3600L) / 60L
    val seconds = totalSeconds % 60L
    return if (hours > 0L) {
      String.format(java.util.Locale.US, "%d:%02d:%02d", hours, minutes, seconds)
    } else {
      String.format(java.util.Locale.US, "%02d:%02d", minutes, seconds)
    }
  }

  /**
   * Records an open of the current content in usage stats; a live channel also becomes the last live channel.
   * Unknown content types are ignored.
   */
  private fun recordOpenStats() {
    // Needs a positive id and a valid ContentType name; anything else records nothing.
    if (contentId <= 0L) return
    val ct = runCatching { ContentType.valueOf(contentType) }.getOrNull() ?: return
    // This when is an expression over the enum, so a new ContentType entry will not compile until
    // it gets an ItemKind here.
    val kind = when (ct) {
      ContentType.MOVIE -> ItemKind.MOVIE
      ContentType.SERIES_EPISODE -> ItemKind.EPISODE
      ContentType.LIVE -> ItemKind.TV
      ContentType.SERIES -> ItemKind.SERIES
    }
    UsageStats.recordOpen(this, kind, contentId)
    // Only live channels update the last-live-channel preference.
    if (kind == ItemKind.TV) PlayerPrefs.setLastLiveChannel(this, contentId)
  }

  /**
   * Offers six fixed speeds; the entry within 0.01 of the current speed gets a check mark, and
   * choosing one applies it at once.
   */
  fun openPlaybackSpeedChooser() {
    val activePlayer = player ?: return toast(uiText(this, R.string.runtime_please_wait_5afeca73))
    val speeds = floatArrayOf(0.75f, 1.0f, 1.25f, 1.5f, 1.75f, 2.0f)
    AlertDialog.Builder(this)
      .setTitle(uiText(this, R.string.runtime_playback_speed_6ff42b75))
      .setItems(speeds.map { speed ->
        // The current speed is marked with a check mark.
        val mark = if (kotlin.math.abs(activePlayer.playbackParameters.speed - speed) < 0.01f) "\u2713 " else ""
        mark + String.format(java.util.Locale.US, "%.2f\u00d7", speed)
      }.toTypedArray()) { _, which ->
        val speed = speeds[which]
        activePlayer.setPlaybackSpeed(speed)
        toast(uiText(this, R.string.runtime_speed_value_cb59ce53, String.format(java.util.Locale.US, "%.2f", speed)))
      }
      .show()
  }

  /**
   * Unlike the menu's in-place reconnect, this runs a full play: candidates rebuilt, sidecar kept,
   * live restarted from its default position and VOD from the current position.
   */
  fun reconnectCurrentStream() {
    if (currentUrl.isBlank()) return toast(uiText(this, R.string.runtime_no_stream_url_10042827))
    val isLive = contentType == ContentType.LIVE.name
    val snapshot = capturePlaybackResumeSnapshot(pausePlayback = false)
    toast(uiText(this, R.string.runtime_reconnect_cd21db9d))
    play(currentUrl, currentSubtitleUrl, currentSubtitleLang, if (isLive) null else snapshot.positionMs, snapshot.playWhenReady)
  }

  fun cycleAspectRatio() {
    // Cycles FIT, ZOOM, FILL, FIXED_WIDTH, FIXED_HEIGHT and back to FIT; any other mode also goes
    // to FIT.
    val next = when (binding.playerView.resizeMode) {
      AspectRatioFrameLayout.RESIZE_MODE_FIT -> AspectRatioFrameLayout.RESIZE_MODE_ZOOM
      AspectRatioFrameLayout.RESIZE_MODE_ZOOM -> AspectRatioFrameLayout.RESIZE_MODE_FILL
      AspectRatioFrameLayout.RESIZE_MODE_FILL -> AspectRatioFrameLayout.RESIZE_MODE_FIXED_WIDTH
      AspectRatioFrameLayout.RESIZE_MODE_FIXED_WIDTH -> AspectRatioFrameLayout.RESIZE_MODE_FIXED_HEIGHT
      else -> AspectRatioFrameLayout.RESIZE_MODE_FIT
    }
    binding.playerView.resizeMode = next
    toast(uiText(this, R.string.runtime_aspect_value_cb2f856c, aspectName(next)))
  }

  private fun aspectName(mode: Int): String = when (mode) {
    AspectRatioFrameLayout.RESIZE_MODE_ZOOM -> uiText(this, R.string.runtime_aspect_zoom)
    AspectRatioFrameLayout.RESIZE_MODE_FILL -> uiText(this, R.string.runtime_aspect_fill)
    AspectRatioFrameLayout.RESIZE_MODE_FIXED_WIDTH -> uiText(this, R.string.runtime_aspect_fixed_width)
    AspectRatioFrameLayout.RESIZE_MODE_FIXED_HEIGHT -> uiText(this, R.string.runtime_aspect_fixed_height)
    else -> uiText(this, R.string.runtime_aspect_fit)
  }

  /**
   * Steps the stored font percentage within 2..10, then restyles. Example: 10 with +1 stays 10 and
   * the toast still shows 10.
   */
  private fun changeSubtitleSize(delta: Int) {
    lifecycleScope.launch {
      val current = AppPrefs.subtitleFontPctFlow(this@PlayerActivity).first()
      val next = (current + delta).coerceIn(2, 10)
      AppPrefs.setSubtitleFontPct(this@PlayerActivity, next)
      applySubtitleSize()
      toast(uiText(this@PlayerActivity, R.string.runtime_subtitle_size_value_695effd4, next))
    }
  }

    /**
     * Records the off state in memory and in PlaybackSelectionStore, forgets the sidecar and its
     * delay, deletes the saved external subtitle, then reloads the stream at the same position
     * without a sidecar. The flag is set before the replay so startPlaybackMedia disables the text
     * track type.
     */
    fun turnSubtitlesOff() {
        subtitlesForcedOff = true
        PlaybackSelectionStore.saveSubtitle(this, contentKey, null, true)
        currentSubtitleUrl = null
        currentSubtitleLang = null
        currentSubtitleDelayMs = 0L
        // The saved-subtitle deletion runs in its own coroutine, so the replay below does not wait
        // for it.
        lifecycleScope.launch {
            val key = contentKey
            if (key != null) {
                SubtitleStore.remove(this@PlayerActivity, key)
            }
        }
        replayCurrentStreamAtSamePosition(null, null)
        toast(uiText(this, R.string.runtime_subtitles_off_2b2a2092))
    }

    /**
     * Lists every supported audio track with its group index in currentTracks.groups and its
     * lower-cased language; those indices stay valid only while the track list is unchanged.
     */
    private fun getEmbeddedAudioTracks(p: ExoPlayer): List<EmbeddedAudioTrack> {
        val list = ArrayList<EmbeddedAudioTrack>()
        p.currentTracks.groups.forEachIndexed { groupIndex, group ->
            if (group.type == C.TRACK_TYPE_AUDIO) {
                for (trackIndex in 0 until group.length) {
                    if (group.isTrackSupported(trackIndex)) {
                        val format = group.getTrackFormat(trackIndex)
                        list.add(
                            EmbeddedAudioTrack(
                                buildAudioTrackLabel(format, trackIndex),
                                groupIndex,
                                trackIndex,
                                format.language?.trim()?.lowercase(Locale.ROOT)?.takeIf { it.isNotBlank() }
                            )
                        )
                    }
                }
            }
        }
        return list
    }

    /**
     * Example: no stream label, language EN, MIME type audio/ac3, 6 channels and the default flag
     * give English (EN) — AUDIO/AC3 • 6ch • followed by the default text; substringAfterLast keeps
     * the whole MIME type when it contains no dot.
     */
    private fun buildAudioTrackLabel(format: Format, trackIndex: Int): String {
        val lang = format.language?.takeIf { it.isNotBlank() }?.lowercase(Locale.ROOT)
        val langName = when (lang) {
            "bs" -> "Bosanski"
            "de" -> "Deutsch"
            "en" -> "English"
            "es" -> "Espa\u00f1ol"
            "fr" -> "Fran\u00e7ais"
            "hr" -> "Hrvatski"
            "it" -> "Italiano"
            "sr" -> "\u0421\u0440\u043f\u0441\u043a\u0438"
            else -> null
        }
        // Prefer the stream's own label, then the language name, then the raw code, then a numbered fallback
        val base = format.label?.takeIf { it.isNotBlank() }
            ?: if (langName != null) {
                if (lang != null) "$langName (${lang.uppercase(Locale.ROOT)})" else langName
            } else {
                lang?.uppercase(Locale.ROOT) ?: uiText(this, R.string.runtime_track_value, trackIndex + 1)
            }
        val details = buildList {
            format.sampleMimeType?.substringAfterLast('.')?.uppercase(Locale.ROOT)?.let {
                if (it.isNotBlank()) add(it)
            }
            // Zero or unknown channel counts are left out of the details.
            if (format.channelCount > 0) add("${format.channelCount}ch")
            if (format.selectionFlags and C.SELECTION_FLAG_DEFAULT != 0) {
                add(uiText(this@PlayerActivity, R.string.runtime_default_808d7dca))
            }
        }.joinToString(" \u2022 ")
        return if (details.isNotBlank()) "$base \u2014 $details" else base
    }

    /**
     * Lists only supported tracks; when there are none, a toast replaces the dialog.
     */
    fun openAudioTrackChooser() {
        val player = this.player ?: return
        val tracks = getEmbeddedAudioTracks(player)
        if (tracks.isEmpty()) {
            toast(uiText(this, R.string.runtime_no_alternate_audio_tracks_detected_46544809))
            return
        }
        // First entry resets to automatic selection; the rest map to tracks[which - 1]
        val items = ArrayList<String>(tracks.size + 1)
        items.add(uiText(this, R.string.runtime_auto_default))
        items.addAll(tracks.map { it.label })
        AlertDialog.Builder(this)
            .setTitle(uiText(this, R.string.runtime_audio_acdac205))
            .setItems(items.toTypedArray()) { _, which ->
                if (which == 0) {
                    resetAudioTrackSelection()
                } else {
                    selectEmbeddedAudioTrack(tracks[which - 1])
                }
            }
            .show()
    }

    /**
     * Replaces all audio overrides with the chosen track and stores its language, so
     * applySavedTrackSelections picks the same language on later loads. The group is looked up
     * again by index when the choice is made.
     */
    private fun selectEmbeddedAudioTrack(picked: EmbeddedAudioTrack) {
        val player = this.player ?: return
        val group = player.currentTracks.groups.getOrNull(picked.groupIndex) ?: return
        val override = TrackSelectionOverride(group.mediaTrackGroup, listOf(picked.trackIndex))
        player.trackSelectionParameters = player.trackSelectionParameters.buildUpon()
            .setTrackTypeDisabled(C.TRACK_TYPE_AUDIO, false)
            .clearOverridesOfType(C.TRACK_TYPE_AUDIO)
            .addOverride(override)
            .build()
        player.volume = 1.0f
        PlaybackSelectionStore.saveAudio(this, contentKey, picked.language)
        toast(uiText(this, R.string.runtime_audio_value_0a429f9b, picked.label))
    }

    /**
     * Drops audio overrides and the stored language; the player's default choice then applies, and
     * on later loads the preferred list decides when autoAudioLanguage is on.
     */
    fun resetAudioTrackSelection() {
        val player = this.player ?: return
        player.trackSelectionParameters = player.trackSelectionParameters.buildUpon()
            .setTrackTypeDisabled(C.TRACK_TYPE_AUDIO, false)
            .clearOverridesOfType(C.TRACK_TYPE_AUDIO)
            .build()
        player.volume = 1.0f
        PlaybackSelectionStore.saveAudio(this, contentKey, null)
        toast(uiText(this, R.string.runtime_audio_default_4ceb4225))
    }

    /**
     * Applies the stored audio and subtitle choices once per loaded URL. While the track list is
     * empty it returns before marking the URL, so the next track change retries; after one pass
     * the URL is marked even if nothing matched.
     */
    private fun applySavedTrackSelections(p: ExoPlayer) {
        val url = p.currentMediaItem?.localConfiguration?.uri?.toString() ?: return
        if (savedSelectionAppliedToUrl == url) return
        if (p.currentTracks.groups.isEmpty()) return

        val selection = PlaybackSelectionStore.read(this, contentKey)
        val builder = p.trackSelectionParameters.buildUpon()

        // A stored language wins; otherwise fall back to the preferred list when auto-language is on
        val audioLanguages = selection.audioLanguage
            ?.let { normalizeLanguage(it) }
            ?.takeIf { it.isNotBlank() }
            ?.let { listOf(it) }
            ?: preferredAudioLanguages.takeIf { autoAudioLanguage }
            ?: emptyList()

        // Tries languages in order and, within each, the first supported audio track whose
        // normalized language matches. Example: a stored hrv becomes hr and matches a track tagged
        // hr or hrv; with nothing stored and auto on, hr is tried before en and so on.
        val audioOverride = audioLanguages.firstNotNullOfOrNull { lang ->
            p.currentTracks.groups.firstNotNullOfOrNull { group ->
                if (group.type == C.TRACK_TYPE_AUDIO) {
                    (0 until group.length).firstOrNull { i ->
                        group.isTrackSupported(i) && normalizeLanguage(group.getTrackFormat(i).language) == lang
                    }?.let { TrackSelectionOverride(group.mediaTrackGroup, listOf(it)) }
                } else {
                    null
                }
            }
        }

        var changed = false
        if (audioOverride != null) {
            builder.setTrackTypeDisabled(C.TRACK_TYPE_AUDIO, false)
                .clearOverridesOfType(C.TRACK_TYPE_AUDIO)
                .addOverride(audioOverride)
            changed = true
        }

        // A stored off switch disables the text type and removes text overrides, whatever subtitle
        // language is stored.
        if (selection.subtitlesOff) {
            builder.setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true).clearOverridesOfType(C.TRACK_TYPE_TEXT)
            changed = true
        } else {
            val subtitleLanguage = selection.subtitleLanguage
            if (subtitleLanguage != null) {
                // Subtitle languages are compared case-insensitively but not normalized, so en and
                // eng do not match here.
                val subtitleOverride = p.currentTracks.groups.firstNotNullOfOrNull { group ->
                    if (group.type == C.TRACK_TYPE_TEXT) {
                        (0 until group.length).firstOrNull { i ->
                            group.isTrackSupported(i) &&
                                group.getTrackFormat(i).language.equals(subtitleLanguage, ignoreCase = true)
                        }?.let { TrackSelectionOverride(group.mediaTrackGroup, listOf(it)) }
                    } else {
                        null
                    }
                }
                if (subtitleOverride != null) {
                    builder.setTrackTypeDisabled(C.TRACK_TYPE_TEXT, false)
                        .clearOverridesOfType(C.TRACK_TYPE_TEXT)
                        .addOverride(subtitleOverride)
                    changed = true
                }
            }
        }

        // Parameters are written only when something changed, so an unchanged selection is not
        // rewritten.
        if (changed) {
            p.trackSelectionParameters = builder.build()
        }
        savedSelectionAppliedToUrl = url
    }

    /**
     * Lower-cases, cuts at the first - or _ and maps common three-letter codes to two letters.
     * Examples: en-US gives en, GER gives de, pt_BR gives pt because unmapped codes pass through,
     * and null gives an empty string.
     */
    private fun normalizeLanguage(language: String?): String {
        val raw = language?.trim()?.lowercase(Locale.ROOT)
            ?.substringBefore('-')
            ?.substringBefore('_')
            .orEmpty()

        return when (raw) {
            "srp" -> "sr"
            "cro", "hrv", "hr" -> "hr"
            "bos", "bs" -> "bs"
            "eng", "en" -> "en"
            "deu", "ger", "de" -> "de"
            "fre", "fra", "fr" -> "fr"
            "ita", "it" -> "it"
            "spa", "es" -> "es"
            else -> raw
        }
    }

    /**
     * Posts one delayed check on the player view that acts only if this same player is READY and
     * still decodes no audio.
     */
    private fun scheduleAudioRecovery(exo: ExoPlayer, delayMs: Long) {
        binding.playerView.postDelayed(
            {
                val current = player ?: return@postDelayed
                if (current !== exo) return@postDelayed
                if (current.playbackState != Player.STATE_READY) return@postDelayed
                if (current.audioFormat != null) return@postDelayed

                // Ako audio traka i dalje nije dekodirana, pokušaj eksplicitno isključiti mute i re-odabrati audio.
                current.trackSelectionParameters = current.trackSelectionParameters
                    .buildUpon()
                    .setTrackTypeDisabled(C.TRACK_TYPE_AUDIO, false)
                    .clearOverridesOfType(C.TRACK_TYPE_AUDIO)
                    .build()
                // Overrides were cleared just above and audioFormat is still null, so
                // ensureAudioTrackEnabled skips its keep-selection shortcut and picks a track; the
                // post-increment makes each check that gets this far try the next candidate.
                ensureAudioTrackEnabled(current, fallbackOffset = audioRecoveryAttempt++)
                current.volume = 1f
            },
            delayMs
        )
    }

    /**
     * Makes sure some supported audio track is selected and the volume is 1; it returns early when
     * no audio group exists.
     */
    private fun ensureAudioTrackEnabled(current: ExoPlayer, fallbackOffset: Int = 0) {
        val tracks = current.currentTracks
        val audioGroups = tracks.groups.withIndex().filter { it.value.type == C.TRACK_TYPE_AUDIO }
        if (audioGroups.isEmpty()) return

        val hasSelectedAudio = audioGroups.any { (_, group) ->
            (0 until group.length).any { i -> group.isTrackSelected(i) }
        }

        val activeAudioDecoding = current.audioFormat != null
        // When audio is selected and either decoding or chosen by an override (a picked or stored
        // track whose decoder is still starting), only the volume is restored and the selection kept.
        val audioOverride = current.trackSelectionParameters.overrides.values.any { it.type == C.TRACK_TYPE_AUDIO }
        // Example: a selected track that is not decoding yet and has no override falls through and
        // is replaced by an override for the best candidate.
        if (hasSelectedAudio && (activeAudioDecoding || audioOverride)) {
            current.volume = 1f
            return
        }

        // Candidates are all supported audio tracks, sorted by channel count with the highest
        // first; the sort is stable, so ties keep their track order.
        val candidate = audioGroups
            .flatMap { (groupIndex, group) ->
                (0 until group.length)
                    .filter { trackIndex -> group.isTrackSupported(trackIndex) }
                    .map { trackIndex -> groupIndex to trackIndex }
            }
            .let { candidates ->
                if (candidates.isEmpty()) emptyList() else candidates.sortedByDescending { (groupIndex, trackIndex) ->
                    tracks.groups[groupIndex].getTrackFormat(trackIndex).channelCount
                }
            }

        if (candidate.isEmpty()) return

        val safeOffset = fallbackOffset.coerceAtLeast(0)
        // The offset wraps around: with three candidates, offsets 0, 1, 2 and 3 pick the first,
        // second, third and first again.
        val (targetGroupIndex, targetTrackIndex) = candidate[safeOffset % candidate.size]
        val group = tracks.groups[targetGroupIndex]
        val override = TrackSelectionOverride(group.mediaTrackGroup, listOf(targetTrackIndex))

        current.trackSelectionParameters = current.trackSelectionParameters
            .buildUpon()
            .setTrackTypeDisabled(C.TRACK_TYPE_AUDIO, false)
            .clearOverridesOfType(C.TRACK_TYPE_AUDIO)
            .addOverride(override)
            .build()

        current.volume = 1f
    }

    private fun inferYearFromTitle(title: String): Int? {
        val match = Regex("(19|20)\\d{2}").find(title)
        return match?.value?.toIntOrNull()
    }

    /**
     * The lookups run in a post so the controller's views are in place before their click handlers
     * are replaced.
     */
    private fun hookCcButtonToUnifiedSubtitles() {
        // Koristi standardnu CC ikonu u playeru, ali otvori naš unificirani izbornik
        binding.playerView.setShowSubtitleButton(true)

        binding.playerView.post {
            interceptClick(androidx.media3.ui.R.id.exo_subtitle)
            interceptClick(androidx.media3.ui.R.id.exo_subtitles)
        }
    }

    /**
     * Ids missing from the layout are skipped; a found view opens the unified chooser and becomes
     * focusable for remote navigation.
     */
    private fun interceptClick(viewId: Int) {
        val view = binding.playerView.findViewById<View?>(viewId) ?: return
        view.setOnClickListener {
            openUnifiedSubtitleChooser()
        }
        view.isFocusable = true
        view.isFocusableInTouchMode = true
    }

    /**
     * The first four entries are fixed actions and embedded tracks follow, so which minus 4
     * indexes the embedded list captured when the dialog opened.
     */
    fun openUnifiedSubtitleChooser() {
        val current = player
        val embedded = current?.let { getEmbeddedSubtitleTracks(it) } ?: emptyList()

        val options = mutableListOf<CharSequence>()
        options.add(uiText(R.string.runtime_search_subtitles))
        options.add(uiText(R.string.runtime_manual_search))
        options.add(uiText(R.string.runtime_synchronization_value, SubtitleDelayPolicy.format(currentSubtitleDelayMs)))
        options.add(uiText(R.string.runtime_off_upper))
        embedded.forEach { options.add(it.label) }

        AlertDialog.Builder(this)
            .setTitle(uiText(R.string.runtime_subtitles_17770471))
            .setItems(options.toTypedArray()) { _, which ->
                when (which) {
                    0 -> {
                        openOpenSubtitlesSearch()
                    }
                    1 -> {
                        promptSubtitleSearchQuery()
                    }
                    2 -> openSubtitleDelayDialog()
                    3 -> turnSubtitlesOff()
                    else -> {
                        val pickedIdx = which - 4
                        selectEmbeddedSubtitleTrack(embedded[pickedIdx])
                    }
                }
            }
            .show()
    }

    /**
     * Mali dijalog koji prikazuje prethodnu pretragu da korisnik može urediti upit
     * i ponovno pokrenuti OpenSubtitles pretragu.
     */
    fun promptSubtitleSearchQuery() {
        // Suggestion order: the lookup context's base title, or its query when the base is blank;
        // without a context, the cleaned intent title, or the raw title if cleaning leaves
        // nothing.
        val suggested = resolvedLookupContext?.subtitleBaseTitle?.let { base ->
            if (base.isBlank()) resolvedLookupContext?.query else base
        }
            ?: intent.getStringExtra(EXTRA_TITLE)?.trim().orEmpty().let { raw ->
                MediaTitleNormalizer.parse(raw).cleanTitle.ifBlank { raw }
            }

        val input = EditText(this).apply {
            hint = uiText(R.string.runtime_e_g_dune_2021_9c302af4)
            setText(suggested)
            inputType = InputType.TYPE_CLASS_TEXT
            setSelection(text?.length ?: 0)
        }

        AlertDialog.Builder(this)
            .setTitle(uiText(R.string.runtime_subtitle_search_377e1625))
            .setView(input)
            .setPositiveButton(uiText(R.string.runtime_search_bce06414)) { d, _ ->
                d.dismiss()
                val q = input.text?.toString()?.trim().orEmpty()
                if (q.isBlank()) {
                    toast(uiText(R.string.runtime_empty_query_bbc600af))
                } else {
                    openOpenSubtitlesSearch(queryOverride = q)
                }
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    /**
     * Same listing as for audio, for supported text tracks; indices refer to currentTracks.groups
     * at the time of the call.
     */
    private fun getEmbeddedSubtitleTracks(current: ExoPlayer): List<EmbeddedSubtitleTrack> {
        val result = mutableListOf<EmbeddedSubtitleTrack>()
        val tracks = current.currentTracks
        tracks.groups.forEachIndexed { groupIndex, group ->
            if (group.type != C.TRACK_TYPE_TEXT) return@forEachIndexed
            for (trackIndex in 0 until group.length) {
                if (!group.isTrackSupported(trackIndex)) continue
                val format = group.getTrackFormat(trackIndex)
                result.add(
                    EmbeddedSubtitleTrack(
                        buildSubtitleTrackLabel(format, trackIndex),
                        groupIndex,
                        trackIndex,
                        format.language?.trim()?.lowercase(Locale.ROOT)?.takeIf { it.isNotBlank() }
                    )
                )
            }
        }
        return result
    }

    /**
     * Same naming order as the audio labels; caption-role tracks get an SDH badge and forced
     * tracks a forced badge. Example: en with both flags gives English (EN) — SDH • followed by
     * the forced text.
     */
    private fun buildSubtitleTrackLabel(format: androidx.media3.common.Format, trackIndex: Int): String {
        val lang = format.language?.takeIf { it.isNotBlank() }?.lowercase(Locale.ROOT)
        val localizedLang = when (lang) {
            "hr" -> "Hrvatski"
            "bs" -> "Bosanski"
            "en" -> "English"
            "de" -> "Deutsch"
            "fr" -> "Français"
            "it" -> "Italiano"
            "es" -> "Español"
            "sr" -> "Српски"
            else -> null
        }

        val label = format.label?.takeIf { it.isNotBlank() } ?: localizedLang?.let { l ->
            if (lang != null) "$l (${lang.uppercase(Locale.ROOT)})" else l
        } ?: lang?.uppercase(Locale.ROOT) ?: uiText(R.string.runtime_track_value, trackIndex + 1)

        val badges = buildList {
            if ((format.roleFlags and C.ROLE_FLAG_CAPTION) != 0) add("SDH")
            if ((format.selectionFlags and C.SELECTION_FLAG_FORCED) != 0) add(uiText(R.string.runtime_forced))
        }.takeIf { it.isNotEmpty() }?.joinToString(" • ")

        return if (badges.isNullOrBlank()) label else "$label — $badges"
    }


    /**
     * Clears the off switch, stores the language and deletes the saved external subtitle. With a
     * sidecar loaded the stream is replayed without it, and a non-null stored language is then
     * applied by applySavedTrackSelections once the new tracks appear; without a sidecar the
     * override is set directly.
     */
    private fun selectEmbeddedSubtitleTrack(picked: EmbeddedSubtitleTrack) {
        subtitlesForcedOff = false
        PlaybackSelectionStore.saveSubtitle(this, contentKey, picked.language, false)
        lifecycleScope.launch {
            contentKey?.let { SubtitleStore.remove(this@PlayerActivity, it) }
        }
        if (!currentSubtitleUrl.isNullOrBlank()) {
            currentSubtitleUrl = null
            currentSubtitleLang = null
            currentSubtitleDelayMs = 0L
            replayCurrentStreamAtSamePosition(null, null)
        } else {
            val currentPlayer = player ?: return
            val groups = currentPlayer.currentTracks.groups
            val group = groups.getOrNull(picked.groupIndex) ?: return
            val override = TrackSelectionOverride(group.mediaTrackGroup, listOf(picked.trackIndex))
            currentPlayer.trackSelectionParameters = currentPlayer.trackSelectionParameters
                .buildUpon()
                .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, false)
                .clearOverridesOfType(C.TRACK_TYPE_TEXT)
                .addOverride(override)
                .build()
        }
        toast(uiText(com.example.tviptv.R.string.runtime_subtitles_value_b27d0423, picked.label))
    }

    /**
     * Derives query, display title, media type, year and episode numbers from the extras and the
     * parsed title; the result is cached in resolvedLookupContext and returned on every later
     * call.
     */
    private suspend fun buildSubtitleLookupContext(): SubtitleLookupContext {
        resolvedLookupContext?.let { return it }

        val rawTitle = intent.getStringExtra(EXTRA_TITLE).orEmpty().trim()
        val parsed = MediaTitleNormalizer.parse(rawTitle)
        val type = runCatching { ContentType.valueOf(contentType) }.getOrNull()

        val context = when (type) {
            ContentType.SERIES_EPISODE -> {
                val seriesTitle = intent.getStringExtra(EXTRA_SERIES_TITLE).orEmpty().trim()
                val seriesParsed = MediaTitleNormalizer.parse(seriesTitle.ifBlank { rawTitle })
                val episodeMetadataResolved = intent.getBooleanExtra(EXTRA_EPISODE_METADATA_RESOLVED, false)
                // Season 0 is accepted, while episode numbers must be above 0.
                val intentSeasonNumber = intent.getIntExtra(EXTRA_SEASON_NUMBER, -1).takeIf { it >= 0 }
                val intentEpisodeNumber = intent.getIntExtra(EXTRA_EPISODE_NUMBER, -1).takeIf { it > 0 }
                val seasonCandidate = if (episodeMetadataResolved) {
                    intentSeasonNumber
                } else {
                    // Without resolved metadata the extras win, then numbers parsed from the
                    // episode title, then the series title for the season only.
                    intentSeasonNumber ?: parsed.season ?: seriesParsed.season
                }
                val episodeCandidate = if (episodeMetadataResolved) {
                    intentEpisodeNumber
                } else {
                    intentEpisodeNumber ?: parsed.episode
                }
                val episodePair = EpisodeSubtitlePolicy.completePair(seasonCandidate, episodeCandidate)
                val seasonNumber = episodePair.seasonNumber
                val episodeNumber = episodePair.episodeNumber
                val episodeTitle = intent.getStringExtra(EXTRA_EPISODE_TITLE).orEmpty().trim().ifBlank {
                    parsed.episodeTitle
                }
                // Year order: the series year extra if above 0, then the parsed series title, then
                // the parsed episode title.
                val parentYear = intent.getIntExtra(EXTRA_SERIES_YEAR, -1).takeIf { it > 0 }
                    ?: seriesParsed.year
                    ?: parsed.year
                val baseTitle = seriesParsed.cleanTitle.ifBlank {
                    parsed.cleanTitle.ifBlank { seriesTitle.ifBlank { rawTitle } }
                }
                // Example: base Show, year 2019, season 1, episode 3 and episode title Pilot give
                // Show (2019) - S01E03 - Pilot; the SxxExx part appears only when both numbers are
                // known.
                val titleWithYear = baseTitle
                    .ifBlank { rawTitle }
                    .let { currentBase ->
                        buildString {
                            append(currentBase)
                            parentYear?.let { year ->
                                append(" (")
                                append(year)
                                append(')')
                            }
                            if (seasonNumber != null && episodeNumber != null) {
                                append(" - S%02dE%02d".format(seasonNumber, episodeNumber))
                            }
                            if (!episodeTitle.isNullOrBlank()) {
                                append(" - ")
                                append(episodeTitle)
                            }
                        }
                    }
                    .trim()
                SubtitleLookupContext(
                    query = baseTitle.ifBlank { rawTitle },
                    displayTitle = titleWithYear.ifBlank { parsed.displayTitle },
                    type = "episode",
                    year = parentYear,
                    seasonNumber = seasonNumber,
                    episodeNumber = episodeNumber,
                    episodeTitle = episodeTitle,
                    subtitleBaseTitle = baseTitle.ifBlank { parsed.cleanTitle.ifBlank { rawTitle } }
                )
            }
            else -> {
                // Non-episode content: type is movie only for MOVIE, so live and unknown content
                // search with no type.
                val year = parsed.year
                val baseTitle = parsed.cleanTitle.ifBlank { rawTitle }
                val displayTitle = DisplayTextUtil.titleWithYear(baseTitle, year).trim()
                SubtitleLookupContext(
                    query = baseTitle,
                    displayTitle = displayTitle.ifBlank { parsed.displayTitle.ifBlank { rawTitle } },
                    type = if (type == ContentType.MOVIE) "movie" else null,
                    year = year,
                    subtitleBaseTitle = baseTitle
                )
            }
        }

        resolvedLookupContext = context
        return context
    }

    /**
     * Null or blank input is returned unchanged; otherwise SubtitleTimingUtil builds a shifted
     * copy with the clamped current delay, and playResolved falls back to the source when it gets
     * null.
     */
    suspend fun applySubtitleDelayIfNeeded(sourceUrl: String?): String? {
        if (sourceUrl.isNullOrBlank()) return sourceUrl
        return SubtitleTimingUtil.prepareShiftedSubtitle(
            context = this,
            sourceUrl = sourceUrl,
            delayMs = SubtitleDelayPolicy.clamp(currentSubtitleDelayMs)
        )
    }

    /**
     * Works only with an external sidecar. The URL is captured before the dialog opens, and an
     * unchanged clamped value does nothing.
     */
    fun openSubtitleDelayDialog() {
        val selectedSubtitleUrl = currentSubtitleUrl
        if (selectedSubtitleUrl.isNullOrBlank()) {
            toast(uiText(com.example.tviptv.R.string.runtime_load_an_external_subtitle_first_93c3d63e))
            return
        }

        SubtitleDelayDialog.show(
            context = this,
            currentDelayMs = currentSubtitleDelayMs
        ) { delayMs ->
            val normalizedDelay = SubtitleDelayPolicy.clamp(delayMs)
            if (normalizedDelay == currentSubtitleDelayMs) {
                return@show
            }
            currentSubtitleDelayMs = normalizedDelay
            lifecycleScope.launch {
                applySubtitleDelay(selectedSubtitleUrl, normalizedDelay)
            }
        }
    }

    /**
     * Saves the downloaded file for this content with the clamped current delay, which
     * maybeAutoSubtitles reads back through SubtitleStore.getValid next time; a blank language
     * becomes und and a blank source cloud.
     */
    suspend fun rememberExternalSubtitle(candidate: SubtitleCandidate, localUri: String) {
        val key = contentKey ?: return
        SubtitleStore.put(
            ctx = this,
            contentKey = key,
            sel = SubtitleSelection(
                localPath = localUri,
                language = candidate.language.ifBlank { "und" },
                source = candidate.source?.takeUnless { it.isBlank() } ?: "cloud",
                createdAt = System.currentTimeMillis(),
                delayMs = SubtitleDelayPolicy.clamp(currentSubtitleDelayMs)
            )
        )
    }

    /**
     * Loads subtitles once for movies and episodes: reuses a saved selection for the
     * current content if there is one, otherwise searches, downloads and applies the
     * candidate whose language ranks highest in the preferred language list.
     */
    private fun maybeAutoSubtitles() {
        if (autoSubsTried) return
        // Set before the checks below, so even a skipped run uses up the single attempt.
        autoSubsTried = true

        // Skipped when the user turned subtitles off or a sidecar is already loaded.
        if (subtitlesForcedOff) return
        if (!currentSubtitleUrl.isNullOrBlank()) return

        val type = runCatching { ContentType.valueOf(contentType) }.getOrNull()
        if (type != ContentType.MOVIE && type != ContentType.SERIES_EPISODE) return

        lifecycleScope.launch {
            val autoEnabled = AppPrefs.subtitleAutoFlow(this@PlayerActivity).first()
            if (!autoEnabled) return@launch
            // Checked again after the preference read, because subtitles may have been turned off
            // while it was suspended.
            if (subtitlesForcedOff) return@launch

            val valid = contentKey?.let { SubtitleStore.getValid(this@PlayerActivity, it) }
            if (valid != null) {
                // The saved delay is restored before the replay so playResolved shifts the file by
                // it.
                currentSubtitleDelayMs = SubtitleDelayPolicy.clamp(valid.delayMs)
                // The snapshot pauses first, but its playWhenReady was captured before the pause,
                // so a playing stream resumes after the reload.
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

            // A blank preference falls back to hr,sr,bs,en, which also sets the ranking below.
            val langsCsv = AppPrefs.subtitleLangsFlow(this@PlayerActivity).first().trim().ifBlank {
                "hr,sr,bs,en"
            }

            try {
                val candidates = subManager.search(
                    query = lookup.subtitleBaseTitle,
                    languages = langsCsv,
                    type = lookup.type,
                    year = lookup.year,
                    seasonNumber = lookup.seasonNumber,
                    episodeNumber = lookup.episodeNumber,
                )
                if (candidates.isEmpty()) return@launch

                // Example: languages hr,sr,bs,en and candidates en, sr, de score 3, 1 and 999, so
                // sr wins; among equal scores the earliest candidate wins.
                val langOrder = langsCsv.split(',').map { it.trim().lowercase() }.filter { it.isNotBlank() }
                val best = candidates.minByOrNull { c ->
                    val idx = langOrder.indexOf(c.language.lowercase())
                    if (idx < 0) 999 else idx
                } ?: candidates.first()

                // A failed download returns null and ends the run without touching playback.
                val localUri = subManager.downloadLink(best) ?: return@launch
                rememberExternalSubtitle(best, localUri)
                val resumeSnapshot = capturePlaybackResumeSnapshot(pausePlayback = true)
                replayCurrentStreamAtSamePosition(localUri, best.language, resumeSnapshot)
                toast(uiText(
                    this@PlayerActivity,
                    R.string.runtime_subtitles_value_b27d0423,
                    best.language.uppercase(),
                ))
            } catch (ce: CancellationException) {
                throw ce
            } catch (err: Throwable) {
                Log.w(TAG, "Automatic subtitle load skipped", err)
            }
        }
    }

    /**
     * Cancels any earlier subtitle job, shows the progress dialog and searches, then hands the
     * results to a pick dialog; cancelling the progress dialog cancels this job, and finally
     * always dismisses the dialog.
     */
    private fun openOpenSubtitlesSearch(queryOverride: String? = null) {
        subtitleJob?.cancel()
        subtitleJob = lifecycleScope.launch {
            showSubtitleProgress(
                uiText(this@PlayerActivity, R.string.runtime_subtitles_17770471),
                uiText(this@PlayerActivity, R.string.runtime_searching_preferred_languages)
            )
            try {
                val lookup = buildSubtitleLookupContext()

                // A manual query is parsed as well, so a typed year or season and episode replace
                // those values from the lookup context.
                val fromOverride = queryOverride
                    ?.trim()
                    ?.takeIf { it.isNotBlank() }
                    ?.let(MediaTitleNormalizer::parse)
                val requestedTitle = fromOverride?.cleanTitle?.takeIf { it.isNotBlank() }
                    ?: lookup.subtitleBaseTitle.takeIf { it.isNotBlank() }
                    ?: lookup.query

                if (requestedTitle.isBlank()) {
                    toast(uiText(this@PlayerActivity, R.string.runtime_the_title_is_empty_use_manual_search_dd304727))
                    return@launch
                }

                val year = fromOverride?.year ?: lookup.year
                val season = fromOverride?.season ?: lookup.seasonNumber
                val episode = fromOverride?.episode ?: lookup.episodeNumber
                // episode when the parsed query reports isSeries, otherwise the lookup context's
                // type.
                val mediaType = if (fromOverride?.isSeries() == true) "episode" else lookup.type
                val preferredLangs = AppPrefs.subtitleLangsFlow(this@PlayerActivity).first()
                    .trim()
                    .ifBlank { "" }
                val list = subManager.search(
                    requestedTitle,
                    preferredLangs,
                    mediaType,
                    year,
                    season,
                    episode
                )

                if (list.isEmpty()) {
                    toast(uiText(this@PlayerActivity, R.string.runtime_no_subtitles_found_4daa578a))
                    return@launch
                }

                val resultTitle = fromOverride?.displayTitle
                    ?.let { display -> display.takeIf { it.isNotBlank() } ?: requestedTitle }
                    ?: lookup.displayTitle
                dismissSubtitleProgress()
                showSubtitlePickDialog(resultTitle, list)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                Log.e("", "Subtitle search failed", e)
                toast(subtitleErrorMessage(e, uiText(this@PlayerActivity, R.string.runtime_subtitle_search_failed)))
            } finally {
                dismissSubtitleProgress()
            }
        }
    }

    /**
     * Numbers entries from 1 and puts the upper-cased language first; known source names get a
     * fixed spelling, and a cached candidate gets a cached marker.
     */
    private fun buildSubtitlePickerLabel(index: Int, candidate: SubtitleCandidate): String {
        val language = candidate.language.trim().uppercase()
        val title = cleanExternalSubtitleLabel(candidate.title)
        val parts = mutableListOf<String>()
        if (title.isNotBlank()) parts += title
        candidate.source?.trim()?.takeIf { it.isNotBlank() }?.let { source ->
            parts += when (source.lowercase()) {
                "opensubtitles", "open_subtitles" -> "OpenSubtitles"
                "titlovi", "titlovi.com" -> "Titlovi.com"
                else -> source
            }
        }
        if (candidate.cached) parts += uiText(this, R.string.runtime_cached)

        return buildString {
            append(index + 1)
            append(". ")
            append(language)
            parts.distinct().forEach { value ->
                append("")
                append(value)
            }
        }
    }

    private fun cleanExternalSubtitleLabel(label: String): String {
        val noisyTokens = setOf(
            "",
            "titlovi",
            "opensubtitles",
            "open subtitles",
            "",
            "cached",
            "manual"
        )
        val languageCodes = setOf("", "", "", "", "", "", "", "", "", "", "", "")
        val pieces = label.split(*charArrayOf())
            .map(String::trim)
            .filter(String::isNotBlank)
            .filterNot { piece ->
                val normalized = piece.lowercase()
                normalized in noisyTokens || normalized in languageCodes
            }
        val title = pieces.lastOrNull() ?: label
        return title
            .replace(Regex("""(?i)\b(vps|titlovi|opensubtitles|open subtitles|cached|manual)\b"""), "")
            .replace(Regex(""), " ")
            .trim(*charArrayOf())
    }

    /**
     * Replaces any open progress dialog. Its cancel button and back both cancel subtitleJob, whose
     * finally block in openOpenSubtitlesSearch then dismisses the dialog.
     */
    internal fun showSubtitleProgress(title: String, message: String) {
        if (isFinishing || isDestroyed) return
        dismissSubtitleProgress()
        val progressBinding = DialogSubtitleProgressBinding.inflate(layoutInflater)
        progressBinding.tvSubtitleProgressMessage.text = message
        subtitleProgressDialog = AlertDialog.Builder(this)
            .setTitle(title)
            .setView(progressBinding.root)
            .setNegativeButton(android.R.string.cancel) { _, _ ->
                subtitleJob?.cancel()
            }
            .setOnCancelListener {
                subtitleJob?.cancel()
            }
            .create()
            .also { it.show() }
    }

    /**
     * Safe to call repeatedly; the field is nulled so a second call does nothing.
     */
    internal fun dismissSubtitleProgress() {
        subtitleProgressDialog?.dismiss()
        subtitleProgressDialog = null
    }

    internal fun subtitleErrorMessage(error: Throwable, fallback: String): String {
        val raw = SensitiveDataRedactor.redact(error.message.orEmpty())
            .replace(Regex(""), " ")
            .trim()
            .take(180)
        return raw.ifBlank { fallback }
    }

    /**
     * Labels are numbered by position; choosing one cancels the previous subtitle job and runs
     * showSubtitlePick for that index as the new subtitleJob.
     */
    private fun showSubtitlePickDialog(title: String, candidates: List<SubtitleCandidate>) {
        val items = candidates
            .mapIndexed { index, candidate ->
                buildSubtitlePickerLabel(index, candidate)
            }
            .toTypedArray<CharSequence>()
        AlertDialog.Builder(this)
            .setTitle(uiText(this, R.string.runtime_subtitles_value_b27d0423, title))
            .setItems(items) { dialog, which ->
                dialog.dismiss()
                subtitleJob?.cancel()
                subtitleJob = lifecycleScope.launch {
                    showSubtitlePick(candidates, which)
                }
            }
            .setNegativeButton(uiText(this, R.string.runtime_cancel_77dfd213), null)
            .show()
    }

    // Switches the live channel by delta, clamped to the ends of the channel list.
    private fun zapBy(delta: Int) {
        val ids = liveIds ?: return
        if (ids.isEmpty()) return
        // An index outside the list is reset to 0 before moving.
        if (liveIndex !in ids.indices) liveIndex = 0
        // Example: ten channels at index 9 with +1 clamp to 9, the same index, so nothing happens;
        // there is no wrap-around.
        val newIndex = (liveIndex + delta).coerceIn(0, ids.size - 1)
        if (newIndex == liveIndex) return
        liveIndex = newIndex
        val nextId = ids[newIndex]
        val nextTitle = liveTitles?.getOrNull(newIndex) ?: uiText(this, R.string.runtime_channel)
        contentId = nextId
        // The key takes the form LIVE: plus the channel id, matching the LIVE content type kept
        // from the intent.
        contentKey = "LIVE:$nextId"
        lifecycleScope.launch {
            try {
                // Without saved credentials the coroutine ends silently.
                val savedCreds = AppPrefs.credsFlow(this@PlayerActivity).first() ?: return@launch
                val repo = ServiceLocator.getXtreamRepository(this@PlayerActivity, savedCreds)
                val nextUrl = repo.liveUrl(nextId)
                play(nextUrl)
                toast(nextTitle)
            } catch (_: Throwable) {
                toast(uiText(this@PlayerActivity, R.string.runtime_channel_switch_failed_ad6abecb))
            }
        }
    }

    /**
     * Loads listings for the channel, formats their times with the stored EPG offset in minutes
     * and shows them read-only; the title passed to the repository prefers the zap list entry.
     */
    private fun openEpgDialog(streamId: Long) {
        lifecycleScope.launch {
            try {
                val savedCreds = AppPrefs.credsFlow(this@PlayerActivity).first() ?: return@launch
                val repo = ServiceLocator.getUnifiedEpgRepository(this@PlayerActivity, savedCreds)
                val currentTitle = liveTitles
                    ?.getOrNull(liveIndex)
                    ?: intent.getStringExtra(EXTRA_TITLE).orEmpty().ifBlank { uiText(this@PlayerActivity, R.string.runtime_channel) }
                val items = repo.listings(streamId, currentTitle)
                val offset = AppPrefs.epgTimeShiftMinutesFlow(this@PlayerActivity).first()
                val lines = if (items.isEmpty()) {
                    listOf(uiText(this@PlayerActivity, R.string.runtime_no_epg_data))
                } else {
                    items.map { item ->
                        EpgTimeFormatter.dialogLine(
                            listing = item,
                            offsetMinutes = offset,
                            emptyTitleLabel = uiText(this@PlayerActivity, R.string.runtime_no_title_parentheses)
                        )
                    }
                }
                AlertDialog.Builder(this@PlayerActivity)
                    .setTitle(uiText(this@PlayerActivity, R.string.runtime_epg_4b3bb766))
                    .setItems(lines.toTypedArray(), null)
                    .setPositiveButton(uiText(this@PlayerActivity, R.string.runtime_ok_9ce3bd42), null)
                    .show()
            } catch (_: Throwable) {
                toast(uiText(this@PlayerActivity, R.string.runtime_epg_unavailable_6a839c12))
            }
        }
    }

    /**
     * Clamped at 0 only; the player handles positions past the end.
     */
    private fun seekBy(deltaMs: Long) {
        val p = player ?: return
        val newPos = (p.currentPosition + deltaMs).coerceAtLeast(0L)
        p.seekTo(newPos)
    }

    /**
     * Changes STREAM_MUSIC by one step with flags 0 and shows the resulting level on the player's
     * overlay, removing any pending clear first.
     */
    private fun adjustVolume(raise: Boolean) {

        val playerView = binding.playerView

        playerView.removeCallbacks(playerView.textClearRunnable)

        val currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)

        audioManager.adjustStreamVolume(
            AudioManager.STREAM_MUSIC,
            if (raise) AudioManager.ADJUST_RAISE else AudioManager.ADJUST_LOWER,
            0
        )

        val updatedVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)


        // A level of 0 shows the error icon with empty text; a raise that increased the level
        // shows the up icon, and every other case, including a raise at maximum, shows the down
        // icon.
        when {
            updatedVolume == 0 -> {
                playerView.setIconVolumeError()
                playerView.setCustomErrorMessage("")
            }
            raise && updatedVolume > currentVolume -> {
                playerView.setIconVolumeUp()
                playerView.setCustomErrorMessage(" $updatedVolume")
            }
            else -> {
                playerView.setIconVolumeDown()
                playerView.setCustomErrorMessage(" $updatedVolume")
            }
        }

        // Clears the volume overlay text after a short delay.
        playerView.postDelayed(playerView.textClearRunnable, 800L)
    }

    // Shows a short message in the player's overlay, with an optional icon.
    private fun setPremiumMessage(message: String, iconRes: Int?) {
        val playerView = binding.playerView
        playerView.removeCallbacks(playerView.textClearRunnable)
        playerView.setIcon(iconRes)
        playerView.setCustomErrorMessage(message)
        // Cleared after two seconds; removing callbacks first stops an earlier clear from cutting
        // this message short.
        playerView.postDelayed(playerView.textClearRunnable, 2_000L)
    }

    // MEDIA INFO DIALOG
    private fun showMediaInfoDialog() {
        // Lists the redacted URL, the sidecar and the video and audio formats the player reports.
        // Example: a bitrate of 4,500,000 shows as 4500 kbps.
        val p = player ?: run { toast(uiText(R.string.runtime_please_wait_5afeca73)); return }
        val vf = p.videoFormat
        val af = p.audioFormat
        val lines = mutableListOf<String>()
        lines += uiText(R.string.runtime_url_value, SensitiveDataRedactor.redact(currentUrl))
        currentSubtitleUrl?.takeIf { it.isNotBlank() }?.let { lines += uiText(R.string.runtime_subtitle_value, it) }
        if (vf != null) {
            val res = if (vf.width > 0 && vf.height > 0) "${vf.width}×${vf.height}" else uiText(R.string.runtime_unknown_title)
            val fps = if (vf.frameRate > 0) "${vf.frameRate} fps" else ""
            val br  = if (vf.bitrate > 0) "${vf.bitrate / 1000} kbps" else ""
            lines += uiText(R.string.runtime_video_value, "${vf.sampleMimeType ?: "?"}  $res  $fps  $br".trim())
            vf.codecs?.takeIf { it.isNotBlank() }?.let { lines += uiText(R.string.runtime_video_codecs_value, it) }
        }
        if (af != null) {
            val ch  = if (af.channelCount > 0) "${af.channelCount}ch" else ""
            val sr  = if (af.sampleRate > 0) "${af.sampleRate} Hz" else ""
            val br  = if (af.bitrate > 0) "${af.bitrate / 1000} kbps" else ""
            lines += uiText(R.string.runtime_audio_value, "${af.sampleMimeType ?: "?"}  $ch  $sr  $br".trim())
            af.codecs?.takeIf { it.isNotBlank() }?.let { lines += uiText(R.string.runtime_audio_codecs_value, it) }
        } else {
            // With no decoded audio format, each audio track is listed as group.track counted from
            // 1, with selected, available or unsupported state, language or und, and MIME type.
            val audioTrackGroups = p.currentTracks.groups.filter { it.type == C.TRACK_TYPE_AUDIO }
            if (audioTrackGroups.isEmpty()) {
                lines += uiText(R.string.runtime_audio_no_track_detected)
            } else {
                lines += uiText(R.string.runtime_audio_track_present_format_not_reported)
                audioTrackGroups.forEachIndexed { groupIndex, group ->
                    for (trackIndex in 0 until group.length) {
                        val format = group.getTrackFormat(trackIndex)
                        val state = when {
                            group.isTrackSelected(trackIndex) -> uiText(R.string.runtime_selected_lower)
                            group.isTrackSupported(trackIndex) -> uiText(R.string.runtime_available_lower)
                            else -> uiText(R.string.runtime_unsupported_lower)
                        }
                        val mime = format.sampleMimeType ?: "?"
                        val lang = format.language ?: "und"
                        lines += uiText(R.string.runtime_audio_track_value_value, "${groupIndex + 1}.${trackIndex + 1}", "$state  $lang  $mime")
                    }
                }
            }
        }
        AlertDialog.Builder(this)
            .setTitle(uiText(R.string.runtime_player_info_f6475d5b))
            .setMessage(lines.joinToString("\n"))
            .setPositiveButton(android.R.string.ok, null)
            .show()
    }

    // SCREEN LOCK
    private fun toggleLock() {
        // updateLockUi runs last and sets useController from the new state.
        isLocked = !isLocked
        if (isLocked) {
            binding.playerView.hideController()
        } else {
            binding.playerView.setUseController(true)
            binding.playerView.showController()
        }
        updateLockUi()
    }

    /**
     * Also called from onStart, so the lock toast repeats when the activity comes back while still
     * locked.
     */
    private fun updateLockUi() {
        binding.ivLock.setImageResource(if (isLocked) R.drawable.ic_lock else R.drawable.ic_lock_open)
        binding.playerView.useController = !isLocked
        if (isLocked) {
            binding.playerTopBar.visibility = View.GONE
            SystemUiUtil.setImmersive(this, true)
            toast(uiText(R.string.runtime_locked_press_back_to_unlock_d2b8c3ba))
        }
    }

    // CLOCK
    private fun startClock() { updateClock(); clockHandler.removeCallbacks(clockTick); clockHandler.post(clockTick) }
    /**
     * startClock removes any queued tick before posting, so repeated onStart calls keep a single
     * tick loop; stopClock only removes the callbacks.
     */
    private fun stopClock() { clockHandler.removeCallbacks(clockTick) }
    private fun updateClock() { binding.tvClock.text = clockFormat.format(System.currentTimeMillis()) }

    // BATTERY
    private fun startBatteryMonitoring() {
        // TV hides the battery views and registers nothing; a second call while registered returns
        // early.
        if (isTelevisionDevice()) { binding.ivBatteryInfo.visibility = View.GONE; binding.tvBatteryPct.visibility = View.GONE; return }
        if (batteryReceiver != null) return
        batteryReceiver = object : BroadcastReceiver() {
            override fun onReceive(ctx: Context, intent: Intent?) {
                intent ?: return
                val level    = intent.getIntExtra(BatteryManager.EXTRA_LEVEL,  -1)
                val scale    = intent.getIntExtra(BatteryManager.EXTRA_SCALE,  -1)
                val status   = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1)
                // Example: level 45 on scale 50 gives 90; a missing level or scale gives -1 and
                // hides the indicator.
                val pct      = if (level >= 0 && scale > 0) (level * 100f / scale).toInt() else -1
                val charging = status == BatteryManager.BATTERY_STATUS_CHARGING
                        || status == BatteryManager.BATTERY_STATUS_FULL
                if (pct < 0 || pct > 100) {
                    binding.ivBatteryInfo.visibility = View.GONE; binding.tvBatteryPct.visibility = View.GONE; return
                }
                batteryLevel = pct; batteryCharging = charging
                binding.ivBatteryInfo.visibility = View.VISIBLE
                binding.tvBatteryPct.visibility  = View.VISIBLE
                binding.tvBatteryPct.text        = uiText(R.string.runtime_value_62b60d82, pct)
                binding.ivBatteryInfo.setImageResource(batteryIcon(pct, charging))
            }
        }
        // ACTION_BATTERY_CHANGED is sticky, so the receiver gets the current state right after
        // registering.
        registerReceiver(batteryReceiver, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
    }

    private fun stopBatteryMonitoring() {
        val r = batteryReceiver ?: return
        // Unregistering is wrapped in runCatching so a receiver that is already gone does not
        // throw; the field is cleared either way.
        runCatching { unregisterReceiver(r) }
        batteryReceiver = null
    }

    /**
     * Charging or full always shows the charging icon; otherwise 15 or less is empty, up to 35 one
     * bar, up to 70 two bars, above that full.
     */
    private fun batteryIcon(pct: Int, charging: Boolean) = when {
        charging  -> R.drawable.ic_battery_charging
        pct <= 15 -> R.drawable.ic_battery_empty
        pct <= 35 -> R.drawable.ic_battery_one
        pct <= 70 -> R.drawable.ic_battery_two
        else      -> R.drawable.ic_battery_full
    }

    // LIFECYCLE (resume save)
    override fun onStart()   { super.onStart(); startClock(); startBatteryMonitoring(); updateLockUi() }
    /**
     * Pauses and starts one last position save in lifecycleScope before super.onStop; the clock
     * and battery receiver stop until onStart.
     */
    override fun onStop()    {
        okLongPress.reset()
        stopClock(); stopBatteryMonitoring(); player?.pause(); lifecycleScope.launch { runCatching { savePositionOnce() } }; super.onStop() }
    /**
     * Releases the player and nulls it, so delayed audio-recovery callbacks and saves that run
     * later find no player and return.
     */
    override fun onDestroy() {
        okLongPress.reset()
        dismissSubtitleProgress(); stopClock(); stopBatteryMonitoring()
        positionSaverJob?.cancel(); subtitleJob?.cancel()
        player?.release(); player = null; super.onDestroy()
    }

    // HELPERS
    fun toast(msg: String) = DeltaToast.show(this, msg, false)

    /**
     * groupIndex and trackIndex point into currentTracks.groups at listing time; language is
     * lower-cased or null.
     */
    private data class EmbeddedAudioTrack(
        val label: String,
        val groupIndex: Int,
        val trackIndex: Int,
        val language: String?
    )

    /**
     * Same shape as EmbeddedAudioTrack, for text tracks; selectEmbeddedSubtitleTrack resolves the
     * indices again against the current groups.
     */
    private data class EmbeddedSubtitleTrack(
        val label: String,
        val groupIndex: Int,
        val trackIndex: Int,
        val language: String?
    )

    private class OpenSubtitleTrack

    private data class AttachedSubtitleEntry(
        val track: OpenSubtitleTrack,
        var attached: Boolean = false,
        var attachAttempted: Boolean = false
    )

    /**
     * query is the base title for searching and type is episode, movie or null; subtitleBaseTitle
     * defaults to query and is what searches send first.
     */
    private data class SubtitleLookupContext(
        val query: String,
        val displayTitle: String,
        val type: String?,
        val year: Int? = null,
        val seasonNumber: Int? = null,
        val episodeNumber: Int? = null,
        val episodeTitle: String? = null,
        val subtitleBaseTitle: String = query
    )
}
