package com.example.tviptv.ui

import android.net.Uri
import android.util.Log
import android.view.View
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.MimeTypes
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.okhttp.OkHttpDataSource
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.upstream.DefaultLoadErrorHandlingPolicy
import androidx.media3.ui.PlayerView
import androidx.media3.ui.SubtitleView
import com.example.tviptv.R
import com.example.tviptv.databinding.ActivityPlayerBinding
import com.example.tviptv.localization.uiText
import com.example.tviptv.net.NetworkModule
import com.example.tviptv.player.PlaybackRetryPolicy
import com.example.tviptv.player.PlaybackSupport
import com.example.tviptv.player.PlayerRuntimeSettings
import com.example.tviptv.security.SensitiveDataRedactor
import com.example.tviptv.ui.util.SystemUiUtil
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient

class PlayerActivity : ResponsiveTvActivity() {

    private lateinit var binding: ActivityPlayerBinding

    var currentSubtitleLang: String? = null
    private var subtitlesForcedOff = false
    private var controllerVisible = false
    private var controllerVisibleFully = false

    private var playCandidates: List<String> = emptyList()
    private var playCandidateIndex = 0
    private var player: ExoPlayer? = null
    private var okHttpDataSourceFactory: OkHttpDataSource.Factory? = null

    private var maxPlaybackAttempts = 0

    private fun configureControllerForDevice() {
        binding.playerView.useController = true
        binding.playerView.controllerAutoShow = true

        // Делаем контролы фокусируемыми.
        binding.playerView.isFocusable = true
        binding.playerView.isFocusableInTouchMode = true
        binding.playerView.requestFocus()

        // On TV a tap does not hide the controls. Both modes hide them after 5 s.
        if (isTelevisionDevice()) {
            binding.playerView.controllerHideOnTouch = false
            binding.playerView.controllerShowTimeoutMs = 5000
        } else {
            binding.playerView.controllerHideOnTouch = true
            binding.playerView.controllerShowTimeoutMs = 5000
        }

        binding.playerView.setShowFastForwardButton(true)
        binding.playerView.setShowRewindButton(true)
        binding.playerView.setShowNextButton(false)
        binding.playerView.setShowPreviousButton(false)
        binding.playerView.setShowSubtitleButton(true)

        binding.playerView.setControllerVisibilityListener(
            PlayerView.ControllerVisibilityListener { visibility ->
                controllerVisible = visibility == View.VISIBLE
                controllerVisibleFully = binding.playerView.isControllerFullyVisible
                binding.playerTopBar.visibility = visibility
                SystemUiUtil.setImmersive(this, visibility != View.VISIBLE)
                if (isTelevisionDevice() && visibility == View.VISIBLE) {
                    // On TV, focus moves to play/pause so the D-pad has a target whenever the
                    // controls appear.
                    binding.playerView.findViewById<View>(androidx.media3.ui.R.id.exo_play_pause)?.requestFocus()
                }
            }
        )
    }

    private fun initPlayer(client: OkHttpClient) {
        // The factory is kept so that per-URL headers can be replaced before each start.
        okHttpDataSourceFactory = OkHttpDataSource.Factory(client)
        val baseFactory = DefaultDataSource.Factory(
            this,
            okHttpDataSourceFactory!!
        )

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

        // Passing true lets the player handle audio focus.
        p.setAudioAttributes(AudioAttributes.DEFAULT, true)

        binding.playerView.player = p
        binding.playerView.findViewById<SubtitleView?>(androidx.media3.ui.R.id.exo_subtitles)?.visibility = View.VISIBLE
        p.addListener(object : Player.Listener {
            override fun onPlaybackStateChanged(playbackState: Int) {
                binding.pbPlayer.visibility = if (playbackState == Player.STATE_BUFFERING) View.VISIBLE else View.GONE
                if (playbackState == Player.STATE_READY) {
                    p.volume = 1f
                    ensureAudioTrackEnabled(p)
                    // READY can fire again after every rebuffer, so these three delayed recoveries
                    // are scheduled again each time.
                    scheduleAudioRecovery(p, 300)
                    scheduleAudioRecovery(p, 1200)
                    scheduleAudioRecovery(p, 2500)
                    applySavedTrackSelections(p)
                }
            }

            override fun onEvents(player: Player, events: Player.Events) {
                // При смене дорожек или состояния проверяем, что аудио включено.
                if (events.contains(Player.EVENT_TRACKS_CHANGED) || events.contains(Player.EVENT_PLAYBACK_STATE_CHANGED)) {
                    ensureAudioTrackEnabled(p)
                    applySavedTrackSelections(p)
                }
            }

            override fun onPlayerError(error: PlaybackException) {
                binding.pbPlayer.visibility = View.GONE
                // This reads the field rather than the outer p, so the handler stops if player is
                // null when the error arrives.
                val p = player ?: return

                val rootCause = error.cause?.javaClass?.simpleName
                // A live stream that fell behind the window is restarted at the default live
                // position on the same URL, without using up a fallback candidate. The match is
                // only on the direct cause's simple class name.
                if (rootCause == "BehindLiveWindowException") {
                    Log.w("TvIptvPlayer", "BehindLiveWindowException -> seekToDefaultPosition + retry")
                    p.seekToDefaultPosition()
                    p.prepare()
                    p.playWhenReady = true
                    return
                }

                val erroredUri = p.currentMediaItem?.localConfiguration?.uri?.toString()
                val expectedUri = playCandidates.getOrNull(playCandidateIndex)
                // A late error from a URL that is no longer the current candidate is dropped, so
                // it cannot advance the index a second time. If either URI is unknown, the error
                // is handled as current.
                if (expectedUri != null && erroredUri != null && erroredUri != expectedUri) {
                    Log.w("TvIptvPlayer", "Ignoring stale player error uri=${SensitiveDataRedactor.redact(erroredUri)} code=${error.errorCodeName}")
                    return
                }

                // Авто-фолбек: пробуем следующий URL, если текущий не поднялся.
                val maxAttempts = minOf(playCandidates.size, maxPlaybackAttempts)
                val nextIndex = PlaybackRetryPolicy.nextCandidateIndex(
                    playCandidateIndex,
                    playCandidates.size,
                    maxPlaybackAttempts,
                )
                // A negative index means no candidate is left. The index is updated before the new
                // URL starts so that its errors pass the stale check above.
                val nextUrl = nextIndex.takeIf { it >= 0 }?.let {
                    playCandidateIndex = it
                    playCandidates[playCandidateIndex]
                }

                if (nextUrl != null) {
                    // The snapshot keeps playback running, so the next candidate resumes at the
                    // same position and with the same play state.
                    val snapshot = capturePlaybackResumeSnapshot(pausePlayback = false)
                    toast(uiText(R.string.runtime_retry_value_value_7e3e06c8, playCandidateIndex + 1, maxAttempts))
                    lifecycleScope.launch {
                        startPlaybackMedia(
                            nextUrl,
                            resumePositionMs = snapshot.positionMs,
                            resumePlayWhenReady = snapshot.playWhenReady,
                        )
                    }
                    return
                }

                showPlaybackError(error)
            }
        })
        // The listener reads this field, so it must be set before playback starts.
        player = p
    }

    private fun applyPlaybackHeaders(url: String) {
        okHttpDataSourceFactory?.setDefaultRequestProperties(
            NetworkModule.playbackHeaders(applicationContext, url)
        )
    }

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
        // The headers are set as factory defaults before prepare, so every later request uses
        // them, including subtitle requests, until the next call.
        applyPlaybackHeaders(url)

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
                // Only HLS, DASH and SmoothStreaming are forced. Any other guess is left for
                // ExoPlayer to infer from the URI.
                if (!mimeType.isNullOrBlank() && mimeType in supportedMimeTypes) {
                    builder.setMimeType(mimeType)
                }
            }

        if (!subtitleUrl.isNullOrBlank()) {
            // Any unknown extension is treated as SubRip.
            val subtitleMimeType = when {
                subtitleUrl.endsWith(".vtt", ignoreCase = true) -> MimeTypes.TEXT_VTT
                subtitleUrl.endsWith(".srt", ignoreCase = true) -> MimeTypes.APPLICATION_SUBRIP
                subtitleUrl.endsWith(".ass", ignoreCase = true) || subtitleUrl.endsWith(".ssa", ignoreCase = true) -> MimeTypes.TEXT_SSA
                else -> MimeTypes.APPLICATION_SUBRIP
            }
            val subtitle = MediaItem.SubtitleConfiguration.Builder(Uri.parse(subtitleUrl))
                .setMimeType(subtitleMimeType)
                .setLanguage(subtitleLang?.trim()?.lowercase()?.ifBlank { "und" } ?: "und")
                .setSelectionFlags(C.SELECTION_FLAG_DEFAULT)
                .setRoleFlags(C.ROLE_FLAG_SUBTITLE)
                .build()
            media.setSubtitleConfigurations(listOf(subtitle))
        }

        // Negative positions are clamped to 0. Zero or null starts at the item's default position.
        val safePositionMs = resumePositionMs?.coerceAtLeast(0L)
        if (safePositionMs != null && safePositionMs > 0L) {
            p.setMediaItem(media.build(), safePositionMs)
        } else {
            p.setMediaItem(media.build())
        }
        p.prepare()
        // Without a saved state, playback starts automatically.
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

}
