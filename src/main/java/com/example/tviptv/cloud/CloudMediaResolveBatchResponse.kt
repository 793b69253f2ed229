/*
 * Batch lookup reply: one result per item, echoing the item's identifiers beside whatever metadata
 * was found.
 */
package com.example.tviptv.cloud

/**
 * A missing items field reads as an empty list rather than null, so callers can iterate it
 * directly.
 */
data class CloudMediaResolveBatchResponse(
    val ok: Boolean = false,
    val items: List<CloudMediaResolveBatchResult> = emptyList(),
)

/**
 * ok is false when the cloud found nothing for the item; the metadata fields are then null.
 */
data class CloudMediaResolveBatchResult(
    val localId: String? = null,
    val providerStreamId: String? = null,
    val providerTitle: String? = null,
    val ok: Boolean = false,
    val title: String? = null,
    val tmdbTitle: String? = null,
    val tmdbId: Long? = null,
    val year: Int? = null,
    val rating: Double? = null,
    val overview: String? = null,
    val poster: String? = null,
    val backdrop: String? = null,
)
