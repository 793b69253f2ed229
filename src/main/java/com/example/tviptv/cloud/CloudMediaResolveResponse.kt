package com.example.tviptv.cloud

/**
 * Reply of media/resolve; poster and backdrop are full image URLs.
 */
data class CloudMediaResolveResponse(
    val ok: Boolean = false,
    val tmdbId: Long? = null,
    val title: String? = null,
    val tmdbTitle: String? = null,
    val providerTitle: String? = null,
    val year: Int? = null,
    val rating: Double? = null,
    val overview: String? = null,
    val poster: String? = null,
    val backdrop: String? = null,
    val genres: List<String> = emptyList(),
)
