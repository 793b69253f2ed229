/*
 * Offers a fixed list of interface languages and applies the chosen one as AppCompat's application
 * locales. options and selectedIndex both follow TAGS order, so an index from one matches the
 * other; the system-default entry comes first with an empty tag.
 */
package com.example.tviptv.localization

import android.content.Context
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.os.LocaleListCompat
import com.example.tviptv.R
import java.util.Locale

/**
 * Per-app language through AppCompat: the choice is kept by the framework (API 33+) or by
 * AppCompat's locale service declared in the manifest, so no context is needed to read it.
 */
object AppLanguageManager {
    data class Option(val displayName: String, val languageTag: String)

    // "" follows the system; the others are the languages of the default audio order (hr,en,bs,sr,de).
    private val TAGS = listOf("", "en", "hr", "bs", "sr", "de")

    fun options(context: Context): List<Option> = TAGS.map { tag ->
        if (tag.isEmpty()) {
            Option(uiText(context, R.string.app_language_system_default), tag)
        } else {
            val locale = Locale.forLanguageTag(tag)
            // Each language is named in itself, e.g. "de" gives "Deutsch", with its first letter
            // title-cased under that same locale.
            Option(locale.getDisplayName(locale).replaceFirstChar { it.titlecase(locale) }, tag)
        }
    }

    /** Index into [options] of the language in use; 0 (system) when none or another one is set. */
    fun selectedIndex(): Int {
        // Only the language part is compared, so "sr-Latn" still selects "sr"; a language not in
        // TAGS gives -1, which is raised to 0.
        val current = AppCompatDelegate.getApplicationLocales()[0]?.language ?: return 0
        return TAGS.indexOf(current).coerceAtLeast(0)
    }

    /** A blank tag goes back to the system language. AppCompat recreates the open activities. */
    fun applyLanguage(context: Context, languageTag: String) {
        val locales = if (languageTag.isBlank()) {
            // An empty locale list clears the override, so the app follows the system language
            // again.
            LocaleListCompat.getEmptyLocaleList()
        } else {
            LocaleListCompat.forLanguageTags(languageTag)
        }
        AppCompatDelegate.setApplicationLocales(locales)
    }

    fun currentLanguageName(context: Context): String = options(context)[selectedIndex()].displayName
}
