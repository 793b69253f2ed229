/*
 * Persists one StalkerSession per scope string as a JSON object (a cookies array, referer and
 * bearerToken) stored under that key in a private SharedPreferences file. save replaces the whole
 * stored session for a scope and load rebuilds it, so a caller that changes one field must load,
 * copy and save.
 */
package com.example.tviptv.stalker

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

/**
 * What a portal handed out at the handshake: its cookies ("name=value[; attributes]"), the
 * Referer to send and the bearer token.
 */
data class StalkerSession(
    val cookies: List<String> = emptyList(),
    val referer: String = "",
    val bearerToken: String = "",
)

/**
 * One session per provider scope, in SharedPreferences: NetworkModule's interceptors read it
 * synchronously.
 */
object StalkerSessionStore {
    private const val PREFS = "stalker_sessions"

    fun load(context: Context, scope: String): StalkerSession {
        // A scope with no entry gives an empty session: no cookies, and a blank referer and token.
        val raw = prefs(context).getString(scope, null) ?: return StalkerSession()
        // Malformed JSON or a cookie element that is not a string makes the whole load fall back
        // to an empty session. Missing keys read as an empty array or "".
        return runCatching {
            val o = JSONObject(raw)
            val cookies = o.optJSONArray("cookies") ?: JSONArray()
            StalkerSession(
                cookies = (0 until cookies.length()).map { cookies.getString(it) },
                referer = o.optString("referer"),
                bearerToken = o.optString("bearerToken"),
            )
        }.getOrDefault(StalkerSession())
    }

    fun save(context: Context, scope: String, session: StalkerSession) {
        val o = JSONObject()
            .put("cookies", JSONArray(session.cookies))
            .put("referer", session.referer)
            .put("bearerToken", session.bearerToken)
        // apply writes to disk in the background, but the in-memory preferences change at once, so
        // a load straight after sees the new session.
        prefs(context).edit().putString(scope, o.toString()).apply()
    }

    private fun prefs(context: Context) = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
