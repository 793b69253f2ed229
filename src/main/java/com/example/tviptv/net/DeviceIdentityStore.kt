/*
 * Stores per-provider identity settings and turns them into request headers. Settings are saved as
 * a JSON object under the provider's lower-cased host, so URLs differing only in scheme, port or
 * path share one entry. headersForRequest loads them, fills blank fields from the chosen preset
 * and adds the provider-only headers when the request host is allowed. fingerprint hashes the
 * loaded settings, so a change to any field gives callers a new cache key.
 */
package com.example.tviptv.net

import android.content.Context
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import org.json.JSONObject

/**
 * How the app presents itself to one provider. Blank header fields take the preset's value.
 * [httpMode] "http1" forces HTTP/1.1; [tlsMode] "tls12" / "tls13" restricts TLS.
 */
data class DeviceIdentitySettings(
    val presetId: String,
    val userAgent: String = "",
    val accept: String = "",
    val acceptLanguage: String = "",
    val acceptEncoding: String = "",
    val origin: String = "",
    val referer: String = "",
    val customHeaders: String = "",
    val allowedHosts: String = "",
    val httpMode: String = "auto",
    val tlsMode: String = "auto",
    val followRedirects: Boolean = true,
)

/**
 * Identity settings per provider host, in SharedPreferences (read synchronously while clients
 * are built and inside interceptors). A host without saved settings uses the defaults.
 */
object DeviceIdentityStore {
    private const val PREFS = "device_identity"

    fun load(context: Context, providerBaseUrl: String): DeviceIdentitySettings {
        val defaults = DeviceIdentityProfiles.defaultSettings(context)
        val raw = prefs(context).getString(key(providerBaseUrl), null) ?: return defaults
        // Missing string fields read as empty and therefore fall back to the preset; malformed
        // JSON returns the defaults as a whole.
        return runCatching {
            val o = JSONObject(raw)
            DeviceIdentitySettings(
                presetId = o.optString("presetId", defaults.presetId),
                userAgent = o.optString("userAgent"),
                accept = o.optString("accept"),
                acceptLanguage = o.optString("acceptLanguage"),
                acceptEncoding = o.optString("acceptEncoding"),
                origin = o.optString("origin"),
                referer = o.optString("referer"),
                customHeaders = o.optString("customHeaders"),
                allowedHosts = o.optString("allowedHosts"),
                httpMode = o.optString("httpMode", defaults.httpMode),
                tlsMode = o.optString("tlsMode", defaults.tlsMode),
                followRedirects = o.optBoolean("followRedirects", defaults.followRedirects),
            )
        }.getOrDefault(defaults)
    }

    fun save(context: Context, providerBaseUrl: String, settings: DeviceIdentitySettings) {
        val o = JSONObject()
            .put("presetId", settings.presetId).put("userAgent", settings.userAgent).put("accept", settings.accept)
            .put("acceptLanguage", settings.acceptLanguage).put("acceptEncoding", settings.acceptEncoding)
            .put("origin", settings.origin).put("referer", settings.referer).put("customHeaders", settings.customHeaders)
            .put("allowedHosts", settings.allowedHosts).put("httpMode", settings.httpMode).put("tlsMode", settings.tlsMode)
            .put("followRedirects", settings.followRedirects)
        // commit writes before returning, so a client rebuilt right afterwards sees the new
        // settings through load.
        prefs(context).edit().putString(key(providerBaseUrl), o.toString()).commit()
    }

    /** Drops the saved settings of this provider, which then uses the defaults. */
    fun reset(context: Context, providerBaseUrl: String) {
        prefs(context).edit().remove(key(providerBaseUrl)).commit()
    }

    /**
     * Changes whenever the settings of this provider change; part of the client cache keys.
     */
    fun fingerprint(context: Context, providerBaseUrl: String): String =
        Integer.toHexString(load(context, providerBaseUrl).hashCode())

    /**
     * Gives the preset's name only, even when the user agent is overridden.
     */
    fun displayName(context: Context, providerBaseUrl: String): String =
        DeviceIdentityProfiles.find(context, load(context, providerBaseUrl).presetId).name

    /**
     * "host:8080/path" and "http://host:8080/path" both give "host"; null when there is none.
     */
    fun providerHost(url: String): String? {
        val value = url.trim()
        if (value.isBlank()) return null
        val withScheme = if (value.contains("://")) value else "http://$value"
        return withScheme.toHttpUrlOrNull()?.host?.lowercase()
    }

    /**
     * The headers of a request: User-Agent, Accept, Connection and, when set, Accept-Language and
     * Accept-Encoding. Origin, Referer and the custom headers go only to the provider's host and
     * the allowed hosts. Xtream and Stalker requests ([stalker]) get the same identity; the Stalker
     * cookies, token and model header are added by NetworkModule.
     */
    @Suppress("UNUSED_PARAMETER")
    fun headersForRequest(
        context: Context,
        providerBaseUrl: String,
        requestUrl: String,
        settings: DeviceIdentitySettings = load(context, providerBaseUrl),
        playback: Boolean,
        stalker: Boolean,
    ): Map<String, String> {
        // find falls back to the default preset for an unknown presetId.
        val preset = DeviceIdentityProfiles.find(context, settings.presetId)
        val out = linkedMapOf<String, String>()
        out["User-Agent"] = settings.userAgent.ifBlank { preset.userAgent }
        out["Accept"] = settings.accept.ifBlank { if (playback) "*/*" else preset.accept }
        settings.acceptLanguage.takeIf { it.isNotBlank() }?.let { out["Accept-Language"] = it }
        // The setting overrides the preset; when both are blank no Accept-Encoding header is sent.
        settings.acceptEncoding.ifBlank { preset.acceptEncoding }.takeIf { it.isNotBlank() }?.let { out["Accept-Encoding"] = it }
        out["Connection"] = "keep-alive"
        // A request URL that does not parse gets only the generic headers.
        val host = requestUrl.toHttpUrlOrNull()?.host ?: return out
        if (DeviceIdentityRules.hostIsAllowed(host, DeviceIdentityRules.allowedHosts(providerHost(providerBaseUrl), settings.allowedHosts))) {
            settings.origin.takeIf { it.isNotBlank() }?.let { out["Origin"] = it }
            settings.referer.takeIf { it.isNotBlank() }?.let { out["Referer"] = it }
            // Custom headers go in last, so one with the exact same name, such as User-Agent,
            // replaces the value set above.
            out.putAll(DeviceIdentityRules.parseCustomHeaders(settings.customHeaders).headers)
        }
        return out
    }

    private fun prefs(context: Context) = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * Blank or unparseable base URLs all share the "default" entry.
     */
    private fun key(providerBaseUrl: String): String = providerHost(providerBaseUrl) ?: "default"
}
