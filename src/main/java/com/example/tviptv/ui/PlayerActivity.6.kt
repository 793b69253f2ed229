package com.example.tviptv.ui

import android.content.Context
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.C
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.AspectRatioFrameLayout
import com.example.tviptv.AppPrefs
import com.example.tviptv.R
import com.example.tviptv.databinding.ActivityPlayerBinding
import com.example.tviptv.faza3.Faza3Kind
import com.example.tviptv.faza3.Faza3PlayerPrefs
import com.example.tviptv.faza3.Faza3UsageStats
import com.example.tviptv.library.ContentType
import com.example.tviptv.localization.uiText
import com.example.tviptv.security.SensitiveDataRedactor
import com.example.tviptv.util.WatchStateStore
import java.util.Locale
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

class PlayerActivity : ResponsiveTvActivity() {

  private lateinit var binding: ActivityPlayerBinding

  private var contentId: Long = 0L
  private var contentType: String = ""
  private var contentKey: String? = null

  private var currentUrl: String = ""
  private var currentSubtitleUrl: String? = null
  private var currentSubtitleLang: String? = null
  private var currentSubtitleDelayMs: Long = 0L

  private var playCandidates: List<String> = emptyList()
  private var playCandidateIndex: Int = 0

  private var player: ExoPlayer? = null
  private var liveIds: LongArray? = null
  /**
   * -1 means the content is not part of a live channel list.
   */
  private var liveIndex: Int = -1

  fun toggleWatchedFromPlayer() {
    // Without a library key, only a toast is shown and nothing is stored.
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
      // Locale.US keeps a dot as the decimal separator whatever the device locale.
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
        // The live index is stored 0-based and shown 1-based; -1 hides this row.
        add(uiText(this@PlayerActivity, R.string.runtime_live_index_value_value, liveIndex + 1, liveIds?.size ?: 0))
      }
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
        // "und" is the language tag for an undetermined language.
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
   * Zero, negative and unset durations show as "--:--". For example, 3,725,000 ms gives "1:02:05"
   * and 65,000 ms gives "01:05"; the hours field appears only from one hour up.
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
  private fun recordFaza4OpenStats() {
    if (contentId <= 0L) return
    // valueOf throws on a name that is not a ContentType, such as a blank type, and that case is
    // skipped.
    val ct = runCatching { ContentType.valueOf(contentType) }.getOrNull() ?: return
    // This when is an expression over the enum, so a new ContentType entry will not compile until
    // it gets a Faza3Kind here.
    val kind = when (ct) {
      ContentType.MOVIE -> Faza3Kind.MOVIE
      ContentType.SERIES_EPISODE -> Faza3Kind.EPISODE
      ContentType.LIVE -> Faza3Kind.TV
      ContentType.SERIES -> Faza3Kind.SERIES
    }
    Faza3UsageStats.recordOpen(this, kind, contentId)
    if (kind == Faza3Kind.TV) Faza3PlayerPrefs.setLastLiveChannel(this, contentId)
  }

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

  fun reconnectCurrentStream() {
    if (currentUrl.isBlank()) return toast(uiText(this, R.string.runtime_no_stream_url_10042827))
    val isLive = contentType == ContentType.LIVE.name
    // The snapshot is taken before play() replaces the stream, so it still holds the old position.
    val snapshot = capturePlaybackResumeSnapshot(pausePlayback = false)
    toast(uiText(this, R.string.runtime_reconnect_cd21db9d))
    // Live streams restart at the live edge with no resume position, while other content resumes
    // at the captured position and keeps its play or pause state.
    play(currentUrl, currentSubtitleUrl, currentSubtitleLang, if (isLive) null else snapshot.positionMs, snapshot.playWhenReady)
  }

  fun cycleAspectRatio() {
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

  private fun changeSubtitleSize(delta: Int) {
    lifecycleScope.launch {
      val current = AppPrefs.subtitleFontPctFlow(this@PlayerActivity).first()
      // The size is clamped to 2..10, so at 9 a step of +2 stores 10, and at 10 a further step
      // stays at 10.
      val next = (current + delta).coerceIn(2, 10)
      AppPrefs.setSubtitleFontPct(this@PlayerActivity, next)
      // The size is applied only after the new value has been stored.
      applySubtitleSize()
      toast(uiText(this@PlayerActivity, R.string.runtime_subtitle_size_value_695effd4, next))
    }
  }

  companion object
}
