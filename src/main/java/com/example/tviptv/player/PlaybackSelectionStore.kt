package com.example.tviptv.player

import android.content.Context
import com.example.tviptv.profiles.ProfilesStore
import com.example.tviptv.providers.ProviderAccountsStore
import java.security.MessageDigest

/**
 * Remembers in-player track choices (audio language, subtitle language, subtitles off) per title,
 * separately from app language.
 *
 * Entries are scoped by the active provider scope and the active profile, so two profiles on the
 * same TV each keep their own audio/subtitle preference per title. The content key itself is hashed
 * before persistence so provider ids and URLs are never written to `playback_track_selection_v1.xml`.
 */
object PlaybackSelectionStore {
    /**
     * Renaming this file name orphans every saved per-title choice.
     */
    private const val PREFS = "playback_track_selection_v1"

    /**
     * Null languages mean nothing is remembered for that track type; subtitlesOff defaults to
     * false.
     */
    data class Selection(
        val audioLanguage: String? = null,
        val subtitleLanguage: String? = null,
        val subtitlesOff: Boolean = false,
    )

    fun read(context: Context, contentKey: String?): Selection {
        val prefix = prefix(context, contentKey) ?: return Selection()
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        /**
         * Any one of the three scoped keys counts as a scoped entry. Only when all are absent can
         * the legacy key be consulted.
         */
        val effectivePrefix = when {
            prefs.contains("$prefix.audio") ||
                prefs.contains("$prefix.subtitle") ||
                prefs.contains("$prefix.subtitle_off") -> prefix

            // Nothing stored under the scoped key: on the legacy catalog database fall back to
            // entries written before provider scoping.
            ProviderAccountsStore.activeCatalogDatabaseNow(context) == "catalog.db" ->
                legacyPrefix(context, contentKey) ?: prefix

            else -> prefix
        }
        return Selection(
            audioLanguage = prefs.getString("$effectivePrefix.audio", null),
            subtitleLanguage = prefs.getString("$effectivePrefix.subtitle", null),
            subtitlesOff = prefs.getBoolean("$effectivePrefix.subtitle_off", false),
        )
    }

    fun saveAudio(context: Context, contentKey: String?, language: String?) {
        val prefix = prefix(context, contentKey) ?: return
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .apply {
                // A null or blank language clears the stored audio choice rather than storing an
                // empty string.
                if (language.isNullOrBlank()) remove("$prefix.audio") else putString("$prefix.audio", language)
            }
            .apply()
    }

    fun saveSubtitle(context: Context, contentKey: String?, language: String?, off: Boolean) {
        val prefix = prefix(context, contentKey) ?: return
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .apply {
                if (language.isNullOrBlank()) remove("$prefix.subtitle") else putString("$prefix.subtitle", language)
                // subtitle_off is always written, so after any subtitle save, read uses the scoped
                // entry and never the legacy one.
                putBoolean("$prefix.subtitle_off", off)
            }
            .apply()
    }

    /**
     * Two layers of privacy protection:
     *  1. Namespace under the active provider scope and profile so two profiles on the same TV
     *     don't overwrite each other's per-title language preference.
     *  2. Hash the content key before persisting it into shared_prefs XML. Without this,
     *     provider movie ids, series ids, and URLs would be stored in plaintext.
     */
    private fun prefix(context: Context, contentKey: String?): String? {
        // A null or blank key yields no prefix, so read returns defaults and both saves do
        // nothing. Trimming makes " id " and "id" share one entry.
        val key = contentKey?.trim()?.takeIf { it.isNotEmpty() } ?: return null
        return hash("${ProviderAccountsStore.activeScopeNow(context)}|${ProfilesStore.activeProfileIdNow(context)}|$key")
    }

    private fun legacyPrefix(context: Context, contentKey: String?): String? {
        val key = contentKey?.trim()?.takeIf { it.isNotEmpty() } ?: return null
        // The legacy key omits the provider scope, so on catalog.db it is shared across provider
        // scopes for the same profile and title.
        return hash("${ProfilesStore.activeProfileIdNow(context)}|$key")
    }

    /**
     * Keeps the first 12 digest bytes, giving 24 lowercase hex chars. Masking with 0xff stops
     * negative bytes from formatting as "ffffffff".
     */
    private fun hash(scopedKey: String): String =
        MessageDigest.getInstance("SHA-256")
            .digest(scopedKey.toByteArray(Charsets.UTF_8))
            .take(12)
            .joinToString("") { "%02x".format(it.toInt() and 0xff) }
}
