/*
 * Parses a raw provider title in a fixed order: language prefix, episode code, bracketed year,
 * tidy, then trailing year. Each step cuts its match out of text, so later patterns only see what
 * earlier ones left. Parsed carries the cleaned parts and the display string. normalizedSearchKey
 * and isBadDisplayTitle build on parse and on MediaCatalogFilter. Years count only from 1900 to
 * next year by the device clock.
 */
package com.example.tviptv.util

import java.util.Calendar
import java.util.Locale

/**
 * Reads provider titles such as "EN | Show (2019) S01E02 - Pilot [FHD]": strips the language
 * prefix, brackets and quality tags, and pulls out the year, the season/episode code and the
 * episode title.
 */
object MediaTitleNormalizer {

    data class Parsed(
        val cleanTitle: String,
        val year: Int?,
        val season: Int?,
        val episode: Int?,
        val episodeTitle: String?,
        val displayTitle: String,
    ) {
        /**
         * A season or an episode alone marks a series, though the display only gets the code when
         * both are present.
         */
        fun isSeries(): Boolean = season != null || episode != null
    }

    // "EN | ", "[EN] ", "|EN| " before the title.
    private val LANGUAGE_PREFIX = Regex("""^(?:[\[(|]\s*[A-Za-z]{2,3}\s*[\])|]|[A-Z]{2,3}\s*\|)\s*""")
    /**
     * Matches forms such as "S01E02", "s1.e2", "S01 E002" or "1x02". Groups 1 and 2 hold the S/E
     * form, groups 3 and 4 the x form.
     */
    private val EPISODE_CODE = Regex("""(?i)\bS(\d{1,2})[\s._-]?E(\d{1,3})\b|\b(\d{1,2})x(\d{2,3})\b""")
    private val YEAR_IN_BRACKETS = Regex("""[(\[]\s*((?:19|20)\d{2})\s*[)\]]""")
    /**
     * A year at the very end, after a space, dot, underscore or hyphen.
     */
    private val TRAILING_YEAR = Regex("""[\s._-]+((?:19|20)\d{2})$""")
    private val QUALITY_TAG = Regex("""(?i)\b(?:4k|uhd|fhd|hd|sd|hdr|hevc|[hx]\.?26[45]|\d{3,4}p)\b""")
    /**
     * Whole square-bracket groups and empty parentheses; round brackets with text in them are
     * kept.
     */
    private val BRACKETED = Regex("""\[[^\]]*]|\(\s*\)""")
    /**
     * Dots are stripped only at the start, so a trailing dot stays.
     */
    private val EDGE_JUNK = Regex("""^[\s\-|:._,]+|[\s\-|:_,]+$""")
    private val SPACES = Regex("""\s+""")

    fun parse(raw: String): Parsed {
        var text = LANGUAGE_PREFIX.replace(raw.trim(), "")

        var season: Int? = null
        var episode: Int? = null
        var episodeTitle: String? = null
        // Only the first code counts. Text after it becomes the episode title and text before it
        // the title. For example, "Show (2019) S01E02 - Pilot [FHD]" gives season 1, episode 2,
        // episode title "Pilot" and text "Show (2019) ".
        EPISODE_CODE.find(text)?.let { m ->
            season = (m.groups[1] ?: m.groups[3])?.value?.toIntOrNull()
            episode = (m.groups[2] ?: m.groups[4])?.value?.toIntOrNull()
            episodeTitle = tidy(text.substring(m.range.last + 1)).takeIf { it.isNotEmpty() }
            text = text.substring(0, m.range.first)
        }

        var year: Int? = null
        // Takes the first bracketed year that is plausible; an implausible one such as "(1850)" is
        // passed over and left in the text.
        YEAR_IN_BRACKETS.findAll(text).firstOrNull { plausibleYear(it.groupValues[1]) != null }?.let { m ->
            year = plausibleYear(m.groupValues[1])
            text = text.removeRange(m.range)
        }
        text = tidy(text)
        if (year == null) {
            // Runs only when no bracketed year was found.
            TRAILING_YEAR.find(text)?.let { m ->
                val y = plausibleYear(m.groupValues[1])
                val rest = tidy(text.substring(0, m.range.first))
                // A title that is only a year ("1917") keeps it as its title.
                if (y != null && rest.isNotEmpty()) {
                    year = y
                    text = rest
                }
            }
        }

        val clean = text
        val display = buildString {
            // An empty clean title falls back to the raw text for display, while cleanTitle itself
            // stays empty. The example above displays "Show (2019) - S01E02 - Pilot".
            append(DisplayTextUtil.titleWithYear(clean.ifEmpty { raw.trim() }, year))
            // Season 1 and episode 2 append " - S01E02".
            if (season != null && episode != null) append(String.format(Locale.US, " - S%02dE%02d", season, episode))
            episodeTitle?.let { append(" - ").append(it) }
        }
        return Parsed(clean, year, season, episode, episodeTitle, display)
    }

    /**
     * Blank titles, titles without a letter or digit and separator rows cannot be shown.
     */
    fun isBadDisplayTitle(title: String?): Boolean {
        val clean = title?.trim().orEmpty()
        if (clean.isEmpty() || clean.none { it.isLetterOrDigit() }) return true
        return MediaCatalogFilter.isProviderSeparator(clean)
    }

    /**
     * Matching key stored as the normalized title: the clean title without year or tags,
     * lowercase and accent-folded, words separated by single spaces. Blank means no key.
     */
    fun normalizedSearchKey(title: String): String =
        MediaCatalogFilter.normalizeTitle(parse(title).cleanTitle.ifBlank { title })

    private fun tidy(value: String): String {
        // Brackets are cut before quality tags and both are replaced by spaces, so neighbouring
        // words do not run together.
        val stripped = QUALITY_TAG.replace(BRACKETED.replace(value, " "), " ")
        return EDGE_JUNK.replace(SPACES.replace(stripped, " "), "")
    }

    private fun plausibleYear(value: String): Int? {
        // Next year is allowed, so a title listed before its release year still yields its year.
        val max = Calendar.getInstance().get(Calendar.YEAR) + 1
        return value.toIntOrNull()?.takeIf { it in 1900..max }
    }
}
