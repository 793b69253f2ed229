package com.example.tviptv.ui

import android.media.AudioManager
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import androidx.media3.exoplayer.ExoPlayer
import com.example.tviptv.AppPrefs
import com.example.tviptv.R
import com.example.tviptv.ServiceLocator
import com.example.tviptv.databinding.ActivityPlayerBinding
import com.example.tviptv.localization.uiText
import com.example.tviptv.subtitles.SubtitleCandidate
import com.example.tviptv.xtream.EpgTimeFormatter
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

class PlayerActivity : ResponsiveTvActivity() {

    private lateinit var binding: ActivityPlayerBinding

    private var contentId: Long = -1L
    private var contentKey: String? = null

    
    private var player: ExoPlayer? = null
    private var subtitleJob: Job? = null



    /**
     * liveIds and liveTitles are matched by index; a missing title falls back to the generic
     * channel label.
     */
    private var liveIds: LongArray? = null
    private var liveTitles: Array<String>? = null
    private var liveIndex: Int = 0

    private fun showSubtitlePickDialog(mode: String, candidates: List<SubtitleCandidate>) {
        val items = candidates
            .mapIndexed { index, candidate ->
                buildSubtitlePickerLabel(index, candidate)
            }
            .toTypedArray<CharSequence>()
        AlertDialog.Builder(this)
            .setTitle(uiText(this, R.string.runtime_subtitles_value_b27d0423, mode))
            .setItems(items) { dialog, which ->
                dialog.dismiss()
                // Cancelling the previous job means only the latest pick loads, so an earlier,
                // slower load cannot replace a newer choice.
                subtitleJob?.cancel()
                subtitleJob = lifecycleScope.launch {
                    loadSubtitle(candidates, which)
                }
            }
            .setNegativeButton(uiText(this, R.string.runtime_cancel_77dfd213), null)
            .show()
    }

    // Switches the live channel by delta, clamped to the ends of the channel list.
    private fun zapBy(delta: Int) {
        val ids = liveIds ?: return
        if (ids.isEmpty()) return
        // An index outside the current list resets to 0 before the delta is applied.
        if (liveIndex !in ids.indices) liveIndex = 0
        val newIndex = (liveIndex + delta).coerceIn(0, ids.size - 1)
        // At either end of the list nothing reloads and no title toast appears.
        if (newIndex == liveIndex) return
        liveIndex = newIndex
        val nextId = ids[newIndex]
        val nextTitle = liveTitles?.getOrNull(newIndex) ?: uiText(this, R.string.runtime_channel)
        contentId = nextId
        contentKey = "LIVE:$nextId"
        lifecycleScope.launch {
            try {
                // Without saved credentials the switch stops silently.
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

    private fun openEpgDialog(streamId: Long) {
        lifecycleScope.launch {
            try {
                val savedCreds = AppPrefs.credsFlow(this@PlayerActivity).first() ?: return@launch
                val repo = ServiceLocator.getUnifiedEpgRepository(this@PlayerActivity, savedCreds)
                // The title comes from the live list, then the intent extra, then the generic
                // label when blank.
                val currentTitle = liveTitles
                    ?.getOrNull(liveIndex)
                    ?: intent.getStringExtra("extra_title").orEmpty().ifBlank { uiText(this@PlayerActivity, R.string.runtime_channel) }
                val items = repo.listings(streamId, currentTitle)
                val offset = AppPrefs.epgTimeShiftMinutesFlow(this@PlayerActivity).first()
                // An empty listing shows one placeholder line instead of an empty dialog.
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

    private fun seekBy(deltaMs: Long) {
        val p = player ?: return
        // Only the start is clamped: at 3000 ms, a -10000 ms step seeks to 0.
        val newPos = (p.currentPosition + deltaMs).coerceAtLeast(0L)
        p.seekTo(newPos)
    }

    private fun adjustVolume(raise: Boolean) {

        val playerView = binding.playerView

        // Removing the pending clear keeps the overlay up during repeated presses; each press
        // restarts the 800 ms countdown.
        playerView.removeCallbacks(playerView.textClearRunnable)

        // Read before adjusting so the up icon shows only when the level actually rose, not when
        // raising at the maximum.
        val currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)

        audioManager.adjustStreamVolume(
            AudioManager.STREAM_MUSIC,
            if (raise) AudioManager.ADJUST_RAISE else AudioManager.ADJUST_LOWER,
            0
        )

        val updatedVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)


        when {
            // Muted is checked first, so reaching 0 always shows the error icon with empty text.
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
}
