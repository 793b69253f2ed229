/*
 * Adjusts the activity window's brightness and the music stream volume by a signed fraction and
 * reports each result as a percentage.
 */
package com.example.tviptv.player.ui

import android.app.Activity
import android.content.Context
import android.media.AudioManager

/**
 * Window brightness and music volume, changed by a fraction of their range (swipes on the player
 * view). Each call returns the new level in percent.
 */
class BrightnessVolumeControl(private val activity: Activity) {

    private val audioManager = activity.getSystemService(Context.AUDIO_SERVICE) as AudioManager

    fun changeBrightness(fraction: Float): Int {
        val attributes = activity.window.attributes
        // A negative value means "follow the system"; the first change starts from half.
        val current = attributes.screenBrightness.takeIf { it >= 0f } ?: 0.5f
        // Floored at 0.01, so brightness is never set to 0; e.g. from 0.5, a change of -0.6 gives
        // 0.01.
        attributes.screenBrightness = (current + fraction).coerceIn(0.01f, 1f)
        activity.window.attributes = attributes
        return (attributes.screenBrightness * 100).toInt()
    }

    fun changeVolume(fraction: Float): Int {
        val max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
        val current = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
        // The fraction is scaled to the stream's step count and rounded; e.g. with max 15 and
        // fraction 0.1 the change is 2 steps (1.5 rounded), so volume 7 becomes 9, reported as 60
        // %. Flag 0 shows no system volume UI.
        val next = (current + Math.round(fraction * max)).coerceIn(0, max)
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, next, 0)
        // Integer division truncates the percentage; a stream with no steps reports 0.
        return if (max > 0) next * 100 / max else 0
    }
}
