/*
 * Formats a title together with its release year for display.
 */
package com.example.tviptv.util

object DisplayTextUtil {

    /**
     * "Title (2019)" for a positive year; the title alone when the year is missing or the title
     * already ends with it.
     */
    fun titleWithYear(title: String, year: Int?): String {
        val clean = title.trim()
        if (year == null || year <= 0) return clean
        // A blank title with a year gives just the year in brackets, for example "(2019)".
        if (clean.isEmpty()) return "($year)"
        // With year 1995, "Heat (1995)" and "Heat 1995" stay as they are, while "Heat" becomes
        // "Heat (1995)".
        if (clean.endsWith("($year)") || clean.endsWith(" $year")) return clean
        return "$clean ($year)"
    }
}
