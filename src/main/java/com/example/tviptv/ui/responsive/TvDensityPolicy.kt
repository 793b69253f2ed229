/*
 * Turns a screen's pixel size into a density dpi so the long side always spans the same dp width,
 * never going below a floor.
 */
package com.example.tviptv.ui.responsive

import kotlin.math.max
import kotlin.math.roundToInt

/**
 * TVs get a density that lays every screen out on the same 960 dp wide canvas
 * (1280 px -> 213 dpi, 1920 px -> 320 dpi, 3840 px -> 640 dpi).
 */
object TvDensityPolicy {
    private const val CANVAS_WIDTH_DP = 960f
    private const val MIN_DENSITY_DPI = 120

    fun targetDensityDpi(widthPixels: Int, heightPixels: Int): Int {
        val longSide = max(widthPixels, heightPixels)
        if (longSide <= 0) return MIN_DENSITY_DPI
        // A 600 px long side gives 100, which is raised to 120.
        return (longSide * 160f / CANVAS_WIDTH_DP).roundToInt().coerceAtLeast(MIN_DENSITY_DPI)
    }
}
