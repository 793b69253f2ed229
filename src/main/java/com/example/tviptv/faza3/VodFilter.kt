/*
 * Immutable value of optional filter criteria, each defaulting to null, with sort defaulting to
 * NEWEST.
 */
package com.example.tviptv.faza3

data class VodFilter(
    val query: String? = null,
    val genre: String? = null,
    val language: String? = null,
    val minYear: Int? = null,
    val maxYear: Int? = null,
    val minRating: Double? = null,
    val sort: Sort = Sort.NEWEST
) {
    /**
     * Nested, so other code refers to it as VodFilter.Sort.
     */
    enum class Sort { NEWEST, YEAR_DESC, RATING_DESC, TITLE_ASC, MOST_WATCHED }
}
