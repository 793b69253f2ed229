package com.example.tviptv.faza3

/**
 * A VOD entry as used by the filter layer.
 */
data class VodItem(
    val id: Long,
    val title: String,
    val year: Int? = null,
    val genre: String? = null,
    val language: String? = null,
    val rating: Double? = null,
    val addedAtSeconds: Long? = null,
)
