package com.example.tviptv.ui

import android.view.KeyEvent
import androidx.appcompat.app.AlertDialog
import androidx.media3.common.C
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.ExoPlayer
import com.example.tviptv.R
import com.example.tviptv.databinding.ActivityPlayerBinding
import com.example.tviptv.library.ContentType
import com.example.tviptv.library.ContinueEntry
import com.example.tviptv.library.LibraryItem
import com.example.tviptv.library.LibraryStore
import com.example.tviptv.localization.uiText
import com.example.tviptv.subtitles.SubtitleDelayPolicy
import com.example.tviptv.ui.navigation.RemoteKey
import com.example.tviptv.ui.util.TvLongPressController
import com.example.tviptv.util.WatchStateStore

@androidx.annotation.OptIn(UnstableApi::class)
class PlayerActivity : ResponsiveTvActivity() {

    companion object

    private lateinit var binding: ActivityPlayerBinding
    private var player: ExoPlayer? = null

    private val okLongPress = TvLongPressController()

    private var contentKey: String? = null
    private var contentType: String = "LIVE"
    private var contentId: Long = -1
    private var currentSubtitleDelayMs: Long = 0L

    private var isLocked = false
    private var controllerVisible = false

    private var controllerVisibleFully = false

    private suspend fun savePositionOnce() {
        val p = player ?: return
        val key = contentKey ?: return

        val pos = p.currentPosition
        val dur = p.duration
        // ExoPlayer reports an unknown duration as C.TIME_UNSET, which is negative, so nothing is
        // saved, neither watched state nor continue position.
        if (dur <= 0L) return

        // Помечаем просмотренным, если досмотрели почти до конца
        val nearTheEnd = pos >= dur - 30_000L || pos >= (dur * 0.90).toLong()
        // Worked example: a 6,000,000 ms film counts as watched from 5,400,000 ms (90%); a 200,000
        // ms clip counts from 170,000 ms (30 s before the end).
        if (dur > 0 && nearTheEnd && contentType != "LIVE") WatchStateStore.setWatched(this, key, true)

        // A type string that is not a ContentType name gives null and takes the plain
        // updateContinue branch.
        val type = runCatching { ContentType.valueOf(contentType) }.getOrNull()
        val title = binding.tvPlayerTitle.text?.toString().orEmpty().ifBlank { intent.getStringExtra("extra_title").orEmpty() }
        val posterUrl = intent.getStringExtra("extra_poster_url")
        // Only movies with a positive id also get a library item with title and poster.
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

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        val p = player

        // OK long-press: toggle lock always; short press toggles play/pause only when controller is hidden.
        if (RemoteKey.isConfirm(event.keyCode) && (isLocked || !controllerVisibleFully)) {
            return when (event.action) {
                KeyEvent.ACTION_DOWN -> {
                    //블로킹 처리
                    if (isLocked) return true

                    // A repeatCount above zero means the key is being held, so the lock toggles at
                    // once instead of waiting for the timer.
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
                        // release() reports whether the long press already fired; if it did, the
                        // short-press action is skipped.
                        val longPressed = okLongPress.release()
                        if (!longPressed) {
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
            // The lock check runs before every other handler, so menu, volume, zap, EPG and seek
            // keys are all swallowed while locked.
            if (isLocked) {
                if (RemoteKey.isBack(event.keyCode)) {
                    toggleLock()
                    return true
                }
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
                KeyEvent.KEYCODE_C, KeyEvent.KEYCODE_MENU, KeyEvent.KEYCODE_CAPTIONS -> {
                    openPlayerMenu()
                    return true
                }

                // Volume keys
                KeyEvent.KEYCODE_VOLUME_UP -> {
                    adjustVolume(true)
                    return true
                }
                KeyEvent.KEYCODE_VOLUME_DOWN -> {
                    adjustVolume(false)
                    return true
                }

                // Channel zap — LIVE
                KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_MEDIA_NEXT, KeyEvent.KEYCODE_PAGE_DOWN, KeyEvent.KEYCODE_CHANNEL_DOWN -> {
                    if (contentType == "LIVE") {
                        zapBy(+1)
                        return true
                    }
                    // No return for VOD, so the event continues through the later checks and
                    // reaches super.dispatchKeyEvent.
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
                    // Without a positive channel id the key is not consumed and falls through.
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
                        // With the controller fully shown, OK, left and right pass through for
                        // focus navigation inside the controller.
                        if (!controllerVisibleFully) {
                            if (p.isPlaying) p.pause() else p.play()
                            return true
                        }
                    }

                    KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_MEDIA_REWIND -> {
                        if (!controllerVisibleFully) {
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
                // Reached only on TV devices; elsewhere Back goes to super.dispatchKeyEvent.
                if (controllerVisible) {
                    binding.playerView.hideController()
                    return true
                }
                finish()
                return true
            }

            // DPAD/OK показать контролы, когда скрыты
            if (!controllerVisibleFully) {
                // For LIVE, the VOD block above never ran, so these keys land here and only reveal
                // the controller.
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
            when (event.keyCode) {
                KeyEvent.KEYCODE_VOLUME_UP, KeyEvent.KEYCODE_VOLUME_DOWN -> {
                    // The volume indicator text is cleared 800 ms after the key is released.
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
        val title = intent.getStringExtra("extra_title").orEmpty().ifBlank { uiText(R.string.runtime_player) }
        val isLive = contentType == "LIVE"
        // A null contentKey yields null, which the comparison turns into false.
        val watched = contentKey?.let { WatchStateStore.isWatched(this, it) } == true

        val items = buildList {
            add(uiText(R.string.runtime_audio_select_track) to { showAudioTrackDialog() })
            // Reapplies the normalization filter and forces the language preferences back onto the
            // audio selection.
            add(uiText(R.string.runtime_audio_reset_default) to {
                applyNormalizationFilter()
                applyLanguagePreferences(force = true)
            })
            add(uiText(R.string.runtime_subtitles_search_action) to { openOpenSubtitlesSearch() })
            add(uiText(R.string.runtime_subtitles_manual_search_action) to { openManualSubtitleSearch() })
            add(uiText(R.string.runtime_subtitles_synchronization_value, SubtitleDelayPolicy.format(currentSubtitleDelayMs)) to {
                showSubtitleSyncDialog()
            })
            add(uiText(R.string.runtime_subtitles_off_action) to {
                // Only hides the subtitle view; the track selection is not touched here.
                binding.playerView.subtitleView?.visibility = android.view.View.GONE
            })
            add(uiText(R.string.runtime_subtitle_size_smaller) to { changeSubtitleSize(-1) })
            add(uiText(R.string.runtime_subtitle_size_bigger) to { changeSubtitleSize(+1) })
            add(uiText(R.string.runtime_video_aspect_ratio) to { cycleResizeMode() })

            if (!isLive) add(uiText(R.string.runtime_playback_seek_minus_30) to { seekBy(-30_000) })
            if (!isLive) add(uiText(R.string.runtime_playback_seek_plus_30) to { seekBy(+30_000) })
            if (!isLive) add(uiText(R.string.runtime_playback_speed_action) to { showSpeedDialog() })

            add(uiText(R.string.runtime_stream_reconnect) to {
                player?.let { p ->
                    val pos = p.currentPosition
                    // The position is read before stop() so VOD can resume at the same point after
                    // prepare().
                    p.stop()
                    setPremiumMessage(uiText(R.string.runtime_stream_reconnecting), null)
                    p.prepare()
                    // C.TIME_UNSET seeks to the default position, so LIVE rejoins the stream
                    // instead of an old offset.
                    p.seekTo(if (contentType == "LIVE") C.TIME_UNSET else pos.coerceAtLeast(0L))
                    p.playWhenReady = true
                }
            })

            if (contentKey != null && !isLive) {
                val toggleTitle = if (watched) R.string.runtime_library_mark_unwatched else R.string.runtime_library_mark_watched
                add(uiText(toggleTitle) to {
                    contentKey?.let {
                        // Reads the current state at click time rather than the watched value
                        // captured when the menu opened.
                        WatchStateStore.setWatched(this@PlayerActivity, it, !WatchStateStore.isWatched(this@PlayerActivity, it))
                    }
                })
            }
            add(uiText(R.string.runtime_stats_player_diagnostics) to { showStatsDialog() })
            add(uiText(if (isLive) R.string.runtime_live_epg else R.string.runtime_info_4b631f69) to {
                if (isLive) {
                    if (contentId > 0) openEpgDialog(contentId)
                } else {
                    showMediaInfoDialog()
                }
            })
        }

        AlertDialog.Builder(this)
            .setTitle(title)
            .setItems(items.map { it.first }.toTypedArray()) { d, which ->
                items.getOrNull(which)?.second?.invoke()
                // The dialog is dismissed only after the chosen action has run, so an action can
                // open its own dialog first.
                d.dismiss()
            }
            .setCancelable(true)
            .show()
    }

}
