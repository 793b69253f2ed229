package com.example.tviptv.prefs

import androidx.datastore.preferences.core.MutablePreferences
import kotlin.ranges.coerceIn

internal class SaveSubtitleStyleLambda(
    private val outline: Boolean,
    private val paddingPct: Int,
    private val delayMs: Int,
) : suspend (MutablePreferences) -> Unit {
    /**
     * Values are clamped before storing: padding to 0..20, delay to ±300000 ms, so 400000 becomes
     * 300000.
     */
    override suspend fun invoke(prefs: MutablePreferences) {
        prefs[AppPrefs.KEY_SUB_OUTLINE] = outline
        prefs[AppPrefs.KEY_SUB_PADDING_PCT] = paddingPct.coerceIn(0, 20)
        prefs[AppPrefs.KEY_SUB_DELAY_MS] = delayMs.coerceIn(-300_000, 300_000)
    }
}
