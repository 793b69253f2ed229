package com.example.tviptv.ui

class PlayerActivity : ResponsiveTvActivity() {

    private data class EmbeddedAudioTrack(
        val label: String,
        val groupIndex: Int,
        val trackIndex: Int,
        val language: String?
    )

    private data class EmbeddedSubtitleTrack(
        val label: String,
        val groupIndex: Int,
        val trackIndex: Int,
        val language: String?
    )

    /**
     * attachAttempted can be true while attached stays false, separating a failed attach from one
     * never tried.
     */
    private data class AttachedSubtitleEntry(
        val track: OpenSubtitleTrack,
        var attached: Boolean = false,
        var attachAttempted: Boolean = false
    )

    /**
     * subtitleBaseTitle falls back to query when not given.
     */
    private data class SubtitleLookupContext(
        val query: String,
        val displayTitle: String,
        val type: String?,
        val year: Int? = null,
        val seasonNumber: Int? = null,
        val episodeNumber: Int? = null,
        val episodeTitle: String? = null,
        val subtitleBaseTitle: String = query
    )

    /**
     * Holds position and play state together so both can be restored.
     */
    private data class PlaybackResumeSnapshot(
        val positionMs: Long,
        val playWhenReady: Boolean
    )

}
