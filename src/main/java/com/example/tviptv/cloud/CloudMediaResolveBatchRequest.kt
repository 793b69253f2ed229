/*
 * Body of the batch lookup: items with a title, a type and an optional year or tmdbId, plus
 * settings for the whole batch; includeAi and lookupTmdb default to off.
 */
package com.example.tviptv.cloud

data class CloudMediaResolveBatchRequest(
    val items: List<CloudMediaResolveBatchItem>,
    val fallbackType: String,
    val includeAi: Boolean = false,
    val lookupTmdb: Boolean = false,
    val limit: Int,
)

/**
 * localId comes back unchanged in the matching [CloudMediaResolveBatchResult].
 */
data class CloudMediaResolveBatchItem(
    val localId: String?,
    val providerStreamId: String?,
    val providerTitle: String,
    val type: String,
    val year: Int? = null,
    val tmdbId: Long? = null,
)
