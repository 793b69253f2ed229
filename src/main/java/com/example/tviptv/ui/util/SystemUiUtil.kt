/*
 * Switches an activity's system bars between hidden and shown through the AndroidX insets
 * controller for the window's decor view.
 */
package com.example.tviptv.ui.util

import android.app.Activity
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

object SystemUiUtil {

    /**
     * Immersive hides the status and navigation bars; a swipe shows them for a moment.
     */
    fun setImmersive(activity: Activity, immersive: Boolean) {
        val window = activity.window
        val controller = WindowCompat.getInsetsController(window, window.decorView)
        if (immersive) {
            // The swipe behavior is set before hiding, so a swipe reveals the bars only briefly.
            controller.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            controller.hide(WindowInsetsCompat.Type.systemBars())
        } else {
            // Showing the bars leaves the earlier swipe behavior in place.
            controller.show(WindowInsetsCompat.Type.systemBars())
        }
    }
}
