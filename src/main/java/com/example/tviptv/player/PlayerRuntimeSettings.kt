/*
 * Persists the decoder mode in shared preferences and turns it into DefaultRenderersFactory
 * settings. PlayerManager passes the result of decoderMode to applyTo when it builds its player,
 * so a mode saved with setDecoderMode is picked up only by players built afterwards.
 */
package com.example.tviptv.player

import android.content.Context
import androidx.media3.exoplayer.DefaultRenderersFactory

object PlayerRuntimeSettings {
    /**
     * storedValue is the string written to preferences; changing it would make saved choices
     * unreadable, and they would read back as AUTO.
     */
    enum class DecoderMode(val storedValue: String) {
        AUTO("auto"),
        COMPATIBILITY("compatibility"),
        PLATFORM_ONLY("platform_only"),
    }

    private const val PREFS = "delta_player_runtime_v1"
    private const val KEY_DECODER_MODE = "decoder_mode"

    fun decoderMode(context: Context): DecoderMode {
        val stored = context.applicationContext
            .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(KEY_DECODER_MODE, DecoderMode.AUTO.storedValue)
        // Any stored string that matches no entry maps to AUTO rather than failing.
        return DecoderMode.entries.firstOrNull { it.storedValue == stored } ?: DecoderMode.AUTO
    }

    /**
     * apply() writes to disk in the background, but the in-memory preferences are updated at once,
     * so a following decoderMode call already sees the new mode.
     */
    fun setDecoderMode(context: Context, mode: DecoderMode) {
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_DECODER_MODE, mode.storedValue)
            .apply()
    }

    fun applyTo(
        factory: DefaultRenderersFactory,
        mode: DecoderMode,
    ): DefaultRenderersFactory = when (mode) {
        // Platform decoders first; extension renderers only after them.
        DecoderMode.AUTO -> factory
            .setEnableDecoderFallback(true)
            .setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_ON)

        // Extension renderers before the platform decoders.
        DecoderMode.COMPATIBILITY -> factory
            .setEnableDecoderFallback(true)
            .setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_PREFER)

        // With fallback disabled and extensions off, a platform decoder that fails to initialise
        // ends playback with an error instead of another decoder being tried.
        DecoderMode.PLATFORM_ONLY -> factory
            .setEnableDecoderFallback(false)
            .setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_OFF)
    }
}
