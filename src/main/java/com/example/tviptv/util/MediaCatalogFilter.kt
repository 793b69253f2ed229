/*
 * Holds the rules that drop unusable provider titles and categories, and builds comparable title
 * keys. Each shouldSkip method comes down to a blank check, the adult flag and
 * isProviderSeparator. normalizeTitle folds text for matching. Nothing keeps state, so every call
 * depends only on its arguments.
 */
package com.example.tviptv.util

import java.text.Normalizer

/**
 * Decides which provider rows are unusable: blank names, separator rows such as
 * "----- VOD -----" or "####", and rows the provider flags as adult ("1"/"true").
 */
object MediaCatalogFilter {

    /**
     * Three or more of these characters, including the box-drawing block, at both the start and
     * the end with anything between. For example, "=== News ===" matches, but "== News ==" does
     * not.
     */
    private val SEPARATOR_EDGES = Regex("""^\s*[-=#*_~•|+.:<>\u2500-\u257F]{3,}.*[-=#*_~•|+.:<>\u2500-\u257F]{3,}\s*$""")
    private val NON_WORD = Regex("""[^\p{L}\p{Nd}]+""")
    /**
     * Combining marks that NFD decomposition leaves behind.
     */
    private val MARKS = Regex("""\p{Mn}+""")

    /**
     * [context] is the provider's adult flag or the category name the title comes from.
     */
    fun shouldSkipTitle(title: String?, context: String? = null): Boolean {
        val clean = title?.trim().orEmpty()
        if (clean.isEmpty()) return true
        // Only a context of "1" or "true" (any case, trimmed) skips the title; any other text,
        // such as a category name, has no effect here.
        if (isAdultFlag(context)) return true
        return isProviderSeparator(clean)
    }

    fun shouldSkipLiveTitle(name: String, adult: String? = null): Boolean = shouldSkipTitle(name, adult)

    /**
     * An unknown (null) category name is not skipped; a blank or separator name is.
     */
    fun shouldSkipCategory(name: String?): Boolean {
        if (name == null) return false
        val clean = name.trim()
        return clean.isEmpty() || isProviderSeparator(clean)
    }

    /**
     * A blank titleNorm skips the movie, but a null one does not.
     */
    fun shouldSkipMovie(name: String, titleNorm: String?): Boolean =
        shouldSkipTitle(name) || titleNorm?.isBlank() == true

    /**
     * True as soon as any code point belongs to the Arabic script.
     */
    fun isArabicText(text: String): Boolean =
        text.codePoints().anyMatch { Character.UnicodeScript.of(it) == Character.UnicodeScript.ARABIC }

    /**
     * Rows with no letter or digit at all, or framed by runs of three or more separator
     * characters on both sides.
     */
    fun isProviderSeparator(text: String): Boolean {
        val clean = text.trim()
        if (clean.isEmpty()) return false
        // Rows such as "####" or "• • •" have no letter or digit and are skipped whole.
        if (clean.none { it.isLetterOrDigit() }) return true
        return SEPARATOR_EDGES.matches(clean)
    }

    /**
     * Lowercase, accents folded, every run of other characters turned into one space:
     * "Amélie: Part 2" -> "amelie part 2".
     */
    fun normalizeTitle(text: String): String {
        // NFD splits "é" into "e" plus a combining mark, which MARKS then removes.
        val folded = MARKS.replace(Normalizer.normalize(text, Normalizer.Form.NFD), "")
        return NON_WORD.replace(folded.lowercase(), " ").trim()
    }

    private fun isAdultFlag(value: String?): Boolean {
        val v = value?.trim() ?: return false
        return v == "1" || v.equals("true", ignoreCase = true)
    }
}
