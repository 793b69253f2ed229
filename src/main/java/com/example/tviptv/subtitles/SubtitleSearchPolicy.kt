package com.example.tviptv.subtitles

import java.util.Locale

/**
 * Languages, relaxed search attempts and ranking for subtitle searches.
 */
object SubtitleSearchPolicy {

    data class Attempt(val type: String?, val year: Int?)

    // Region suffixes are dropped and three-letter codes map to two-letter ones ("HRV_hr" -> "hr").
    fun normalizeLanguage(code: String): String {
        val raw = code.trim().lowercase(Locale.ROOT).substringBefore('-').substringBefore('_')
        return when (raw) {
            "srp" -> "sr"
            "cro", "hrv" -> "hr"
            "bos" -> "bs"
            "eng" -> "en"
            "deu", "ger" -> "de"
            "fre", "fra" -> "fr"
            "ita" -> "it"
            "spa" -> "es"
            else -> raw
        }
    }

    fun normalizeLanguages(csv: String): List<String> =
        csv.split(',', ';', ' ', '\n', '\t')
            .map { normalizeLanguage(it) }
            .filter { it.isNotBlank() }
            .distinct()

    // The exact search first, then without the year, then without the type.
    fun attempts(type: String?, year: Int?): List<Attempt> =
        listOf(Attempt(type, year), Attempt(type, null), Attempt(null, null)).distinct()

    // Preferred languages first in their order, unknown languages last; cached before uncached.
    fun rank(candidates: List<SubtitleCandidate>, languages: List<String>): List<SubtitleCandidate> =
        candidates.sortedWith(
            compareBy<SubtitleCandidate> { c -> languages.indexOf(c.language).let { if (it < 0) Int.MAX_VALUE else it } }
                .thenBy { if (it.cached) 0 else 1 }
        )
}
