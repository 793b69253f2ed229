/*
 * Lists the subtitle languages settings can offer. A saved comma-separated list is normalised and
 * cut down to the known codes. The options list shows the user's choices first, then every other
 * known code once.
 */
package com.example.tviptv.subtitles

import java.util.Locale

/**
 * Subtitle languages the settings offer, as two-letter codes, and their labels.
 */
object OpenSubtitlesLanguageCatalog {

    data class Option(val code: String)

    val defaultCodes: List<String> = listOf("hr", "sr", "bs", "en")

    private val codes = defaultCodes + listOf(
        "sl", "mk", "de", "fr", "it", "es", "pt", "nl", "pl", "cs", "sk", "hu", "ro", "bg", "ru", "uk", "tr", "el", "sq",
    )

    // Known codes only, in the given order; nothing known gives the defaults.
    fun normalizeSelection(csv: String): List<String> =
        SubtitleSearchPolicy.normalizeLanguages(csv).filter { it in codes }.ifEmpty { defaultCodes }

    /**
     * Example: selected ["en", "xx", "hr"] gives en, hr, then sr, bs, sl and the rest. "xx" is
     * dropped, and distinct removes the second en and hr.
     */
    fun orderedOptions(selected: List<String>): List<Option> =
        (selected.filter { it in codes } + codes).distinct().map { Option(it) }

    // The language's own name and its code, e.g. "Hrvatski (HR)".
    fun displayLabel(option: Option): String {
        val locale = Locale(option.code)
        val name = locale.getDisplayLanguage(locale).replaceFirstChar { it.titlecase(locale) }
        return "$name (${option.code.uppercase(Locale.ROOT)})"
    }
}
