package com.example.tviptv.xtream

import com.squareup.moshi.Json

/**
 * A live channel or a movie. Every field may be missing from the feed; numbers may come quoted.
 * [added] is epoch seconds as text.
 */
data class StreamItem(
    @Json(name = "stream_id") val streamId: Long? = null,
    @Json(name = "name") val name: String? = null,
    @Json(name = "category_id") val categoryId: String? = null,
    @Json(name = "stream_icon") val streamIcon: String? = null,
    @Json(name = "epg_channel_id") val epgChannelId: String? = null,
    @Json(name = "container_extension") val containerExtension: String? = null,
    @Json(name = "tmdb") val tmdb: String? = null,
    @Json(name = "added") val added: String? = null,
    @Json(name = "rating") val rating: String? = null,
    @Json(name = "rating_5based") val rating5based: Double? = null,
)
