/*
 * A stateless helper: callers pass numbers that may be missing and use the returned pair as is.
 */
package com.example.tviptv.ui.episodes

/**
 * Season and episode numbers for an episode's subtitle search. A search by episode needs both:
 * an episode without a season is taken as season 1, a season without an episode is dropped.
 */
object EpisodeSubtitlePolicy {

    data class EpisodePair(val seasonNumber: Int?, val episodeNumber: Int?)

    /**
     * Examples: (2, 5) stays (2, 5), (null, 5) becomes (1, 5), and (2, null) becomes (null, null).
     */
    fun completePair(season: Int?, episode: Int?): EpisodePair = when {
        episode == null -> EpisodePair(null, null)
        season == null -> EpisodePair(1, episode)
        else -> EpisodePair(season, episode)
    }
}
