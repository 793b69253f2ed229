/*
 * One saved audio language, with the epoch-millis time put stored it.
 */
package com.example.tviptv.player

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class AudioSelection(
    val language: String,
    val lastUsedMs: Long
)
