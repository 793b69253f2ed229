/*
 * One regex scan produces the whole MATCH string, with no state kept between calls.
 */
package com.example.tviptv.catalog

/**
 * Turns free text into an FTS4 MATCH expression: every word becomes a prefix term ("heat 1995" ->
 * "heat* 1995*"), so all words must occur. Lower case keeps words out of the FTS operators (OR, NEAR);
 * punctuation is dropped, and text with no word left gives "".
 */
object FtsQueryBuilder {
    /**
     * Letters and digits of any script, so "Amélie-2" gives "amélie* 2*": the hyphen splits words.
     */
    private val WORD = Regex("[\\p{L}\\p{N}]+")

    fun build(text: String): String =
        WORD.findAll(text.lowercase())
            .joinToString(" ") { "${it.value}*" }
}
