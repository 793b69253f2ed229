/*
 * Base activity for TV screens. attachBaseContext swaps in a context whose configuration scales
 * fonts up and, on TV-like devices, replaces the density and dp screen sizes with the value from
 * TvDensityPolicy. onCreate keeps the screen awake. dispatchKeyEvent turns keys that RemoteKey
 * counts as back into one back dispatch per press.
 */
package com.example.tviptv.ui

import android.app.UiModeManager
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.os.Bundle
import android.view.KeyEvent
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import com.example.tviptv.ui.navigation.RemoteKey
import com.example.tviptv.ui.responsive.TvDensityPolicy
import kotlin.math.roundToInt

abstract class ResponsiveTvActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    /**
     * This runs before onCreate, so every resource loaded later sees the adjusted configuration.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(withStableTvDensity(newBase))
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // The real BACK key takes the normal path so it is not handled twice, and keys RemoteKey
        // does not treat as back pass through too.
        if (event.keyCode == KeyEvent.KEYCODE_BACK || !RemoteKey.isBack(event.keyCode)) {
            return super.dispatchKeyEvent(event)
        }
        // Only the first down event triggers back; held-key repeats and the up event are still
        // consumed by returning true.
        if (event.action == KeyEvent.ACTION_DOWN && event.repeatCount == 0) {
            onBackPressedDispatcher.onBackPressed()
        }
        return true
    }

    protected fun isTelevisionDevice(): Boolean = isTelevisionLike(this)

    private fun withStableTvDensity(context: Context): Context {
        val configuration = Configuration(context.resources.configuration)
        // A system font scale of 1.0 becomes 1.3, while 1.6 would give 2.08 and is capped at 2.0.
        configuration.fontScale = (configuration.fontScale * APP_FONT_SCALE)
            .coerceAtMost(MAX_FONT_SCALE)
        // Devices that are not TV-like get only the font change.
        if (!isTelevisionLike(context)) {
            return context.createConfigurationContext(configuration)
        }

        // Recompute the dp screen size for the density chosen for this TV resolution.
        val metrics = context.resources.displayMetrics
        val targetDensityDpi = TvDensityPolicy.targetDensityDpi(
            widthPixels = metrics.widthPixels,
            heightPixels = metrics.heightPixels,
        )
        // Pixels convert to dp as px * 160 / dpi, so 1920 px at 320 dpi gives 960 dp.
        val screenWidthDp = (metrics.widthPixels * 160f / targetDensityDpi).roundToInt()
        val screenHeightDp = (metrics.heightPixels * 160f / targetDensityDpi).roundToInt()
        configuration.densityDpi = targetDensityDpi
        configuration.screenWidthDp = screenWidthDp
        configuration.screenHeightDp = screenHeightDp
        // The shorter side becomes the smallest width used by sw resource qualifiers.
        configuration.smallestScreenWidthDp = minOf(screenWidthDp, screenHeightDp)
        return context.createConfigurationContext(configuration)
    }

    private companion object {
        const val APP_FONT_SCALE = 1.30f
        const val MAX_FONT_SCALE = 2.0f

        /**
         * Any one of these signals marks the device as a TV, and an exception from any query
         * yields false.
         */
        fun isTelevisionLike(context: Context): Boolean =
            runCatching {
                val configuration = context.resources.configuration
                val uiModeType = configuration.uiMode and Configuration.UI_MODE_TYPE_MASK
                val uiModeManager = context.getSystemService(UiModeManager::class.java)
                uiModeManager?.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION ||
                    uiModeType == Configuration.UI_MODE_TYPE_TELEVISION ||
                    context.packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK) ||
                    context.packageManager.hasSystemFeature(PackageManager.FEATURE_TELEVISION) ||
                    configuration.navigation == Configuration.NAVIGATION_DPAD
            }.getOrDefault(false)
    }
}
