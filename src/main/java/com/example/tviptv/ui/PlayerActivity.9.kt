package com.example.tviptv.ui

import androidx.lifecycle.lifecycleScope
import androidx.media3.common.C
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.exoplayer.ExoPlayer
import com.example.tviptv.library.ContentType
import com.example.tviptv.localization.uiText
import com.example.tviptv.player.PlaybackSelectionStore
import com.example.tviptv.subtitles.SubtitleCandidate
import com.example.tviptv.subtitles.SubtitleDelayPolicy
import com.example.tviptv.subtitles.SubtitleSelection
import com.example.tviptv.subtitles.SubtitleStore
import com.example.tviptv.ui.episodes.EpisodeSubtitlePolicy
import com.example.tviptv.ui.util.SubtitleDelayDialog
import com.example.tviptv.util.DisplayTextUtil
import com.example.tviptv.util.MediaTitleNormalizer
import com.example.tviptv.util.SubtitleTimingUtil
import kotlinx.coroutines.launch

class PlayerActivity : ResponsiveTvActivity() {
    companion object {
        private const val EXTRA_TITLE = "extra_title"
        private const val EXTRA_SERIES_TITLE = "extra_series_title"
        private const val EXTRA_SEASON_NUMBER = "extra_season_number"
        private const val EXTRA_EPISODE_NUMBER = "extra_episode_number"
        private const val EXTRA_EPISODE_TITLE = "extra_episode_title"
        private const val EXTRA_SERIES_YEAR = "extra_series_year"

    }

    private var player: ExoPlayer? = null
    private var contentType: String = ""
    private var contentKey: String? = null
    private var currentSubtitleUrl: String? = null
    private var currentSubtitleLang: String? = null
    private var currentSubtitleDelayMs: Long = 0L
    private var subtitlesForcedOff: Boolean = false
    private var resolvedLookupContext: SubtitleLookupContext? = null

    /**
     * Choosing an embedded track drops any external subtitle for this content, both the saved
     * preference and the stored sidecar choice.
     */
    private fun selectEmbeddedSubtitleTrack(picked: EmbeddedSubtitleTrack) {
        subtitlesForcedOff = false
        PlaybackSelectionStore.saveSubtitle(this, contentKey, picked.language, false)
        // Removal runs asynchronously, so it may finish after the track switch below.
        lifecycleScope.launch {
            contentKey?.let { SubtitleStore.remove(this@PlayerActivity, it) }
        }
        // An external subtitle is attached to the media item, so clearing it means replaying the
        // stream at the same position without a sidecar. An override alone would leave it loaded.
        if (!currentSubtitleUrl.isNullOrBlank()) {
            currentSubtitleUrl = null
            currentSubtitleLang = null
            currentSubtitleDelayMs = 0L
            replayCurrentStreamAtSamePosition(null, null)
        } else {
            // If the player or track group is gone, this returns silently. The preference is
            // already saved and the stored subtitle removal already launched, and no toast is
            // shown.
            val currentPlayer = player ?: return
            val groups = currentPlayer.currentTracks.groups
            val group = groups.getOrNull(picked.groupIndex) ?: return
            val override = TrackSelectionOverride(group.mediaTrackGroup, listOf(picked.trackIndex))
            // Re-enables the text type in case it was disabled, and clears earlier text overrides
            // so only the picked track stays selected.
            currentPlayer.trackSelectionParameters = currentPlayer.trackSelectionParameters
                .buildUpon()
                .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, false)
                .clearOverridesOfType(C.TRACK_TYPE_TEXT)
                .addOverride(override)
                .build()
        }
        toast(uiText(com.example.tviptv.R.string.runtime_subtitles_value_b27d0423, picked.label))
    }

    private suspend fun buildSubtitleLookupContext(): SubtitleLookupContext {
        // Built once and cached. Later changes to contentType or the intent are not picked up.
        resolvedLookupContext?.let { return it }

        val rawTitle = intent.getStringExtra(EXTRA_TITLE).orEmpty().trim()
        val parsed = MediaTitleNormalizer.parse(rawTitle)
        // An unknown or empty contentType makes valueOf throw. That becomes null and falls to the
        // non-episode branch with a null kind.
        val type = runCatching { ContentType.valueOf(contentType) }.getOrNull()

        val context = when (type) {
            ContentType.SERIES_EPISODE -> {
                val seriesTitle = intent.getStringExtra(EXTRA_SERIES_TITLE).orEmpty().trim()
                val seriesParsed = MediaTitleNormalizer.parse(seriesTitle.ifBlank { rawTitle })
                val episodeMetadataResolved = intent.getBooleanExtra("extra_episode_metadata_resolved", false)
                // Season 0 is accepted, while episode numbers must be positive. A missing extra
                // reads as -1 and becomes null.
                val intentSeasonNumber = intent.getIntExtra(EXTRA_SEASON_NUMBER, -1).takeIf { it >= 0 }
                val intentEpisodeNumber = intent.getIntExtra(EXTRA_EPISODE_NUMBER, -1).takeIf { it > 0 }
                // Once episode metadata is marked resolved, only intent numbers are used and the
                // title is never parsed for them.
                val seasonCandidate = if (episodeMetadataResolved) {
                    intentSeasonNumber
                } else {
                    intentSeasonNumber ?: parsed.season ?: seriesParsed.season
                }
                val episodeCandidate = if (episodeMetadataResolved) {
                    intentEpisodeNumber
                } else {
                    intentEpisodeNumber ?: parsed.episode
                }
                val episodePair = EpisodeSubtitlePolicy.completePair(seasonCandidate, episodeCandidate)
                val seasonNumber = episodePair.seasonNumber
                val episodeNumber = episodePair.episodeNumber
                val episodeTitle = intent.getStringExtra(EXTRA_EPISODE_TITLE).orEmpty().trim().ifBlank {
                    parsed.episodeTitle
                }
                val parentYear = intent.getIntExtra(EXTRA_SERIES_YEAR, -1).takeIf { it > 0 }
                    ?: seriesParsed.year
                    ?: parsed.year
                val baseTitle = seriesParsed.cleanTitle.ifBlank {
                    parsed.cleanTitle.ifBlank { seriesTitle.ifBlank { rawTitle } }
                }
                // Builds a display title such as "Show (2019) - S01E02 - Pilot". The code is added
                // only when both numbers are known.
                val titleWithYear = baseTitle
                    .ifBlank { rawTitle }
                    .let { currentBase ->
                        buildString {
                            append(currentBase)
                            parentYear?.let { year ->
                                append(" (")
                                append(year)
                                append(')')
                            }
                            if (seasonNumber != null && episodeNumber != null) {
                                append(" - S%02dE%02d".format(seasonNumber, episodeNumber))
                            }
                            if (!episodeTitle.isNullOrBlank()) {
                                append(" - ")
                                append(episodeTitle)
                            }
                        }
                    }
                    .trim()
                SubtitleLookupContext(
                    title = baseTitle.ifBlank { rawTitle },
                    displayTitle = titleWithYear.ifBlank { parsed.displayTitle },
                    kind = "episode",
                    year = parentYear,
                    seasonNumber = seasonNumber,
                    episodeNumber = episodeNumber,
                    episodeTitle = episodeTitle,
                    baseTitle = baseTitle.ifBlank { parsed.cleanTitle.ifBlank { rawTitle } }
                )
            }
            else -> {
                val year = parsed.year
                val baseTitle = parsed.cleanTitle.ifBlank { rawTitle }
                val displayTitle = DisplayTextUtil.titleWithYear(baseTitle, year).trim()
                SubtitleLookupContext(
                    title = baseTitle,
                    displayTitle = displayTitle.ifBlank { parsed.displayTitle.ifBlank { rawTitle } },
                    kind = if (type == ContentType.MOVIE) "movie" else null,
                    year = year,
                    baseTitle = baseTitle
                )
            }
        }

        resolvedLookupContext = context
        return context
    }

    suspend fun applySubtitleDelayIfNeeded(sourceUrl: String?): String? {
        // Null or blank URLs are returned unchanged rather than shifted.
        if (sourceUrl.isNullOrBlank()) return sourceUrl
        return SubtitleTimingUtil.prepareShiftedSubtitle(
            context = this,
            sourceUrl = sourceUrl,
            delayMs = SubtitleDelayPolicy.clamp(currentSubtitleDelayMs)
        )
    }

    fun openSubtitleDelayDialog() {
        // The URL is captured now, so the delay is applied to the subtitle that was loaded when
        // the dialog opened.
        val selectedSubtitleUrl = currentSubtitleUrl
        if (selectedSubtitleUrl.isNullOrBlank()) {
            toast(uiText(com.example.tviptv.R.string.runtime_load_an_external_subtitle_first_93c3d63e))
            return
        }

        SubtitleDelayDialog.show(
            context = this,
            initialDelayMs = currentSubtitleDelayMs
        ) { delayMs ->
            val normalizedDelay = SubtitleDelayPolicy.clamp(delayMs)
            // The delay is clamped before comparing, so a value that clamps to the current delay
            // triggers no reload.
            if (normalizedDelay == currentSubtitleDelayMs) {
                return@show
            }
            currentSubtitleDelayMs = normalizedDelay
            lifecycleScope.launch {
                applySubtitleDelayChange(selectedSubtitleUrl, normalizedDelay)
            }
        }
    }

    suspend fun rememberExternalSubtitle(candidate: SubtitleCandidate, localUri: String) {
        // Without a content key, nothing is stored.
        val key = contentKey ?: return
        SubtitleStore.put(
            context = this,
            contentKey = key,
            selection = SubtitleSelection(
                localUri = localUri,
                language = candidate.language.ifBlank { "und" },
                source = candidate.source?.takeUnless { it.isBlank() } ?: "cloud",
                createdAt = System.currentTimeMillis(),
                delayMs = SubtitleDelayPolicy.clamp(currentSubtitleDelayMs)
            )
        )
    }

}
