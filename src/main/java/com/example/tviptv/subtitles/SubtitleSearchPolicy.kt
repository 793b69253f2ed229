/*
 * Turns language codes from providers and settings into two-letter codes, builds the fallback
 * order of search attempts, and sorts results by language preference. With no year, the first two
 * attempts are equal and distinct keeps one. rank's sort is stable, so candidates tied on language
 * and cache state keep their search order, and languages not in the list go last.
 */
package com.example.tviptv.subtitles

import java.util.Locale

object SubtitleSearchPolicy {
    /**
     * A null type or year is a filter that attempt leaves out.
     */
    data class Attempt(val type: String?, val year: Int?)

    /**
     * "HRV_hr" gives "hr" and "eng" gives "en"; unknown codes stay as they are, blank gives "".
     */
    fun normalizeLanguage(code: String): String {
        /**
         * Region and script suffixes are cut first, e.g. "pt-BR" gives "pt". The table below then
         * maps a few three-letter codes.
         */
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

    /**
     * "HR, eng,hr" gives ["hr", "en"].
     */
    fun normalizeLanguages(csv: String): List<String> =
        csv.split(',', ' ', ';').map(::normalizeLanguage).filter { it.isNotBlank() }.distinct()

    /**
     * The exact search first, then without the year, then without type and year.
     */
    fun attempts(type: String?, year: Int?): List<Attempt> =
        listOf(Attempt(type, year), Attempt(type, null), Attempt(null, null)).distinct()

    /**
     * Preferred languages first, in their order; within one language cached files first.
     */
    fun rank(candidates: List<SubtitleCandidate>, languages: List<String>): List<SubtitleCandidate> =
        candidates.sortedWith(
            compareBy<SubtitleCandidate> { languages.indexOf(it.language).let { i -> if (i < 0) Int.MAX_VALUE else i } }
                .thenBy { !it.cached }
        )
}
