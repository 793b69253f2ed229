/*
 * Lists the built-in device presets whose names and request headers the network layer sends, and
 * resolves a preset id to one of them. The first preset is the default: find falls back to it, and
 * defaultSettings points at it with every override left blank.
 */
package com.example.tviptv.net

import android.content.Context

/**
 * A device the app can present itself as to a provider: its name (also sent as the Stalker
 * "X-User-Agent" model) and the headers that device sends.
 */
data class DeviceIdentityPreset(
    val id: String,
    val name: String,
    val userAgent: String,
    val accept: String,
    val acceptEncoding: String = "",
    val category: String = "",
)

object DeviceIdentityProfiles {
    const val DEFAULT_PRESET_ID = "android_tv"

    /**
     * Order matters: find returns the first entry for an unknown id, so the default preset must
     * stay first. The second preset asks for uncompressed bodies through an identity
     * Accept-Encoding.
     */
    val presets: List<DeviceIdentityPreset> = listOf(
        DeviceIdentityPreset(
            id = DEFAULT_PRESET_ID,
            name = "Android TV",
            userAgent = "Delta/1.0 (Android TV)",
            accept = "application/json, text/plain, */*",
            category = "Android",
        ),
        DeviceIdentityPreset(
            id = "mag254",
            name = "MAG254",
            userAgent = "Mozilla/5.0 (QtEmbedded; U; Linux; C) AppleWebKit/533.3 (KHTML, like Gecko) " +
                "MAG254 stbapp ver: 4 rev: 2721 Mobile Safari/533.3",
            accept = "*/*",
            acceptEncoding = "identity",
            category = "MAG",
        ),
    )

    /**
     * An unknown id falls back to the default preset.
     */
    fun find(context: Context, presetId: String): DeviceIdentityPreset =
        presets.firstOrNull { it.id == presetId } ?: presets.first()

    fun defaultSettings(context: Context): DeviceIdentitySettings = DeviceIdentitySettings(presetId = DEFAULT_PRESET_ID)
}
