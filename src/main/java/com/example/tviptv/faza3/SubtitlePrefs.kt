/*
 * Keeps ordered subtitle and audio language-code lists and an auto-subtitle flag in private shared
 * preferences. Each list is stored as one comma-joined string. Writes trim, lowercase, drop blanks
 * and remove duplicates; reads trim, lowercase and drop blanks again, falling back to the built-in
 * defaults when nothing usable remains.
 */
package com.example.tviptv.faza3

import android.content.Context

object SubtitlePrefs {
    private const val PREFS = "faza3_subtitle_prefs_v1"
    private const val KEY_SUBS = "subtitle_langs"
    private const val KEY_AUDIO = "audio_langs"
    private const val KEY_AUTO = "auto_subtitles"

    private val defaultSubtitleLangs = listOf("hr", "hrv", "cro", "sr", "srp", "bs", "bos", "en", "eng")
    private val defaultAudioLangs = listOf("hr", "sr", "bs", "en")

    fun subtitleLanguages(context: Context): List<String> = getList(context, KEY_SUBS, defaultSubtitleLangs)
    fun audioLanguages(context: Context): List<String> = getList(context, KEY_AUDIO, defaultAudioLangs)
    /**
     * Returns true when the flag was never saved.
     */
    fun autoSubtitles(context: Context): Boolean = prefs(context).getBoolean(KEY_AUTO, true)

    fun setSubtitleLanguages(context: Context, langs: List<String>) = putList(context, KEY_SUBS, langs)
    fun setAudioLanguages(context: Context, langs: List<String>) = putList(context, KEY_AUDIO, langs)
    fun setAutoSubtitles(context: Context, enabled: Boolean) {
        prefs(context).edit().putBoolean(KEY_AUTO, enabled).apply()
    }

    private fun prefs(context: Context) = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    private fun getList(context: Context, key: String, fallback: List<String>): List<String> {
        val raw = prefs(context).getString(key, null) ?: return fallback
        // " EN, ,hr" reads as [en, hr]. An empty string or only commas yields the default list.
        // Reads do not remove duplicates.
        return raw.split(',').map { it.trim().lowercase() }.filter { it.isNotBlank() }.ifEmpty { fallback }
    }

    private fun putList(context: Context, key: String, langs: List<String>) {
        // An empty or all-blank list saves "", which reads back as the defaults, so a stored list
        // never comes back empty.
        val clean = langs.map { it.trim().lowercase() }.filter { it.isNotBlank() }.distinct()
        prefs(context).edit().putString(key, clean.joinToString(",")).apply()
    }
}
