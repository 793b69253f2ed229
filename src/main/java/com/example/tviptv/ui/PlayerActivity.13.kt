package com.example.tviptv.ui

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager
import android.os.Handler
import android.os.Looper
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.C
import androidx.media3.exoplayer.ExoPlayer
import com.example.tviptv.R
import com.example.tviptv.databinding.ActivityPlayerBinding
import com.example.tviptv.localization.uiText
import com.example.tviptv.security.SensitiveDataRedactor
import com.example.tviptv.ui.util.DeltaToast
import com.example.tviptv.ui.util.SystemUiUtil
import com.example.tviptv.ui.util.TvLongPressController
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import java.text.SimpleDateFormat
import java.util.Locale

// This file shows part 13 of 14 of PlayerActivity. This part covers the media info dialog,
// the screen lock, the clock, battery monitoring, and the stop and destroy lifecycle steps.
// Members used here but declared in other parts:
//   private suspend fun savePositionOnce()
//   internal fun dismissSubtitleProgress()
class PlayerActivity : ResponsiveTvActivity() {

    companion object

    private var player: ExoPlayer? = null
    private var subtitleJob: Job? = null
    private var positionSaverJob: Job? = null

    // ── State ──────────────────────────────────────────────────────────────────
    private var isLocked = false

    // Battery
    private var batteryReceiver: BroadcastReceiver? = null
    private var batteryLevel: Int? = null
    private var batteryCharging: Boolean? = null

    // Clock
    private val clockHandler = Handler(Looper.getMainLooper())
    private val clockFormat = SimpleDateFormat("HH:mm", Locale.getDefault())
    private val clockTick = object : Runnable {
        // The clock shows only minutes, so with a 30-second period the display can lag the real
        // minute by up to 30 seconds.
        override fun run() { updateClock(); clockHandler.postDelayed(this, 30_000L) }
    }

    // Stored current URL and subtitle so dialogs can show them
    private var currentUrl: String? = null
    internal var currentSubtitleUrl: String? = null

    private lateinit var binding: ActivityPlayerBinding
    private val okLongPress = TvLongPressController(holdThresholdMs = 500L, onLongPress = { toggleSubtitleSearch() })

    // MEDIA INFO DIALOG
    private fun showMediaInfoDialog() {
        val p = player ?: run { toast(uiText(R.string.runtime_please_wait_5afeca73)); return }
        val vf = p.videoFormat
        val af = p.audioFormat
        val lines = mutableListOf<String>()
        // The stream URL is redacted before it is shown.
        lines += uiText(R.string.runtime_url_value, SensitiveDataRedactor.redact(currentUrl))
        currentSubtitleUrl?.takeIf { it.isNotBlank() }?.let { lines += uiText(R.string.runtime_subtitle_value, it) }
        if (vf != null) {
            val res = if (vf.width > 0 && vf.height > 0) "${vf.width}×${vf.height}" else uiText(R.string.runtime_unknown_title)
            val fps = if (vf.frameRate > 0) "${vf.frameRate} fps" else ""
            // Integer division, so a bitrate of 2,500,000 shows as 2500 kbps.
            val br  = if (vf.bitrate > 0) "${vf.bitrate / 1000} kbps" else ""
            // trim drops trailing gaps when fps or bitrate are empty. Inner double spaces remain.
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
            // When no audio format is reported, every audio track is listed with its state so the
            // cause can be seen.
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
                        // Tracks are numbered group.track from 1, so the second track of the first
                        // group shows as 1.2.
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
        isLocked = !isLocked
        if (isLocked) {
            binding.playerView.hideController()
        } else {
            // The controller is re-enabled before it is shown. updateLockUi then keeps
            // useController in step with isLocked.
            binding.playerView.setUseController(true)
            binding.playerView.showController()
        }
        updateLockUi()
    }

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
    private fun stopClock() { clockHandler.removeCallbacks(clockTick) }
    private fun updateClock() { binding.tvClock.text = clockFormat.format(System.currentTimeMillis()) }

    // BATTERY
    private fun startBatteryMonitoring() {
        if (isTelevisionDevice()) { binding.ivBatteryInfo.visibility = View.GONE; binding.tvBatteryPct.visibility = View.GONE; return }
        // onStart runs on every return to the foreground, so a live receiver is kept rather than
        // registered twice.
        if (batteryReceiver != null) return
        batteryReceiver = object : BroadcastReceiver() {
            override fun onReceive(ctx: Context, intent: Intent?) {
                intent ?: return
                val level    = intent.getIntExtra(BatteryManager.EXTRA_LEVEL,  -1)
                val scale    = intent.getIntExtra(BatteryManager.EXTRA_SCALE,  -1)
                val status   = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1)
                // Float division then truncation, so level 45 with scale 50 gives 90, and level 2
                // with scale 3 gives 66. A missing extra or a zero scale yields -1.
                val pct      = if (level >= 0 && scale > 0) (level * 100f / scale).toInt() else -1
                val charging = status == BatteryManager.BATTERY_STATUS_CHARGING
                        || status == BatteryManager.BATTERY_STATUS_FULL
                // An out-of-range or unknown percentage hides the battery views and keeps the last
                // stored level and charging state.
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
        // ACTION_BATTERY_CHANGED is sticky, so onReceive fires right after registration with the
        // current state.
        registerReceiver(batteryReceiver, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
    }

    private fun stopBatteryMonitoring() {
        val r = batteryReceiver ?: return
        // Unregistering a receiver that is not registered throws, so the failure is swallowed and
        // the field is still cleared.
        runCatching { unregisterReceiver(r) }
        batteryReceiver = null
    }

    /**
     * Charging wins over level. Otherwise 0–15 is empty, 16–35 is one bar, 36–70 is two bars and
     * 71–100 is full.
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
    override fun onStop()    {
        // Clears any hold in progress so it cannot fire across a stop.
        okLongPress.reset()
        // Playback is paused first, so the position no longer advances before it is saved.
        stopClock(); stopBatteryMonitoring(); player?.pause(); lifecycleScope.launch { runCatching { savePositionOnce() } }; super.onStop() }
    override fun onDestroy() {
        okLongPress.reset()
        dismissSubtitleProgress(); stopClock(); stopBatteryMonitoring()
        positionSaverJob?.cancel(); subtitleJob?.cancel()
        // Setting player to null makes later calls, such as the media info dialog, treat the
        // player as gone.
        player?.release(); player = null; super.onDestroy()
    }

    // HELPERS
    fun toast(msg: String) = DeltaToast.show(this, msg, false)

}
