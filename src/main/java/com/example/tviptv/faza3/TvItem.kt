/*
 * Holds an item's id and name, with optional category and number.
 */
package com.example.tviptv.faza3

data class TvItem(
    val id: Long,
    val name: String,
    val category: String? = null,
    val number: Int? = null,
)
