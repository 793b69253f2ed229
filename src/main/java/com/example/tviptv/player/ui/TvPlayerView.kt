package com.example.tviptv.player.ui

import android.content.Context
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import android.widget.TextView
import androidx.media3.ui.PlayerView

/**
 * The player's PlayerView: shows short overlay texts with an icon (volume, messages) in the
 * error-message slot, and on touch screens a vertical swipe changes brightness (left half) or
 * volume (right half) through the BrightnessVolumeControl.
 */
class TvPlayerView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : PlayerView(context, attrs, defStyleAttr) {

    private var brightnessControl: BrightnessVolumeControl? = null

    val textClearRunnable = Runnable {
        setCustomErrorMessage(null)
        setIcon(null)
    }

    private val gestures = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
        override fun onScroll(e1: MotionEvent?, e2: MotionEvent, distanceX: Float, distanceY: Float): Boolean {
            val control = brightnessControl ?: return false
            if (e1 == null || height == 0 || kotlin.math.abs(distanceY) <= kotlin.math.abs(distanceX)) return false
            val fraction = distanceY / height
            removeCallbacks(textClearRunnable)
            val percent = if (e1.x < width / 2f) {
                setIcon(android.R.drawable.ic_menu_view)
                control.changeBrightness(fraction)
            } else {
                setIcon(android.R.drawable.ic_lock_silent_mode_off)
                control.changeVolume(fraction)
            }
            setCustomErrorMessage(" $percent%")
            postDelayed(textClearRunnable, 800L)
            return true
        }
    })

    fun setBrightnessControl(control: BrightnessVolumeControl) {
        brightnessControl = control
    }

    fun setIconVolumeUp() = setIcon(android.R.drawable.arrow_up_float)

    fun setIconVolumeDown() = setIcon(android.R.drawable.arrow_down_float)

    fun setIconVolumeError() = setIcon(android.R.drawable.ic_lock_silent_mode)

    fun setIcon(iconRes: Int?) {
        findViewById<TextView>(androidx.media3.ui.R.id.exo_error_message)
            ?.setCompoundDrawablesRelativeWithIntrinsicBounds(iconRes ?: 0, 0, 0, 0)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (brightnessControl != null && gestures.onTouchEvent(event)) return true
        return super.onTouchEvent(event)
    }
}
