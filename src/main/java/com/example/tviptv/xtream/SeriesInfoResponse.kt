package com.example.tviptv.xtream

import com.squareup.moshi.Json

/**
 * get_series_info: the episodes keyed by season number ("1", "2", ...).
 */
data class SeriesInfoResponse(
    @Json(name = "episodes") val episodes: Map<String, List<SeriesEpisode>>? = null,
)

/**
 * [streamId] is the episode's own stream id, the one its play URL is built from.
 */
data class SeriesEpisode(
    @Json(name = "id") val streamId: Long? = null,
    @Json(name = "episode_num") val episodeNum: Int? = null,
    @Json(name = "title") val title: String? = null,
    @Json(name = "season") val season: Int? = null,
    @Json(name = "container_extension") val containerExtension: String? = null,
)
