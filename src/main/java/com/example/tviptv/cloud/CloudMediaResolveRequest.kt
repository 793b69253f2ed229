package com.example.tviptv.cloud

/**
 * Body of media/resolve. Nulls are left out of the JSON.
 */
data class CloudMediaResolveRequest(
    val title: String,
    val type: String,
    val year: Int? = null,
    val tmdbId: Long? = null,
    val refreshTmdb: Boolean = false,
    val aiEnrich: Boolean = false,
)
