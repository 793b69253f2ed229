package com.example.tviptv.ui

import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.exoplayer.ExoPlayer
import com.example.tviptv.R
import com.example.tviptv.localization.uiText
import com.example.tviptv.player.PlaybackSelectionStore
import com.example.tviptv.subtitles.SubtitleStore
import java.util.Locale
import kotlinx.coroutines.launch

class PlayerActivity : ResponsiveTvActivity() {

    private var contentKey: String? = null
    private var currentSubtitleDelayMs: Long = 0L
    private var currentSubtitleLang: String? = null
    private var currentSubtitleUrl: String? = null
    private var player: ExoPlayer? = null

    // Stream URL the stored audio/subtitle choice was last applied to
    private var savedSelectionAppliedToUrl: String? = null
    private var subtitlesForcedOff: Boolean = false
    private var autoAudioLanguage: Boolean = false
    private var preferredAudioLanguages: List<String> = emptyList()

    fun turnSubtitlesOff() {
        subtitlesForcedOff = true
        PlaybackSelectionStore.saveSubtitle(this, contentKey, null, true)
        // In-memory subtitle state is cleared before the replay, so nothing from the old subtitle
        // carries over.
        currentSubtitleUrl = null
        currentSubtitleLang = null
        currentSubtitleDelayMs = 0L
        // The stored subtitle is removed asynchronously. The replay and toast below do not wait
        // for it.
        lifecycleScope.launch {
            val key = contentKey
            if (key != null) {
                SubtitleStore.remove(this@PlayerActivity, key)
            }
        }
        replayCurrentStreamAtSamePosition(null, null)
        toast(uiText(this, R.string.runtime_subtitles_off_2b2a2092))
    }

    /**
     * Lists supported audio tracks across all audio groups, keeping group and track indices for
     * building overrides.
     */
    private fun getEmbeddedAudioTracks(p: ExoPlayer): List<EmbeddedAudioTrack> {
        val list = ArrayList<EmbeddedAudioTrack>()
        p.currentTracks.groups.forEachIndexed { groupIndex, group ->
            if (group.type == C.TRACK_TYPE_AUDIO) {
                for (trackIndex in 0 until group.length) {
                    if (group.isTrackSupported(trackIndex)) {
                        val format = group.getTrackFormat(trackIndex)
                        list.add(
                            EmbeddedAudioTrack(
                                buildAudioTrackLabel(format, trackIndex),
                                groupIndex,
                                trackIndex,
                                format.language?.trim()?.lowercase(Locale.ROOT)?.takeIf { it.isNotBlank() }
                            )
                        )
                    }
                }
            }
        }
        return list
    }

    private fun buildAudioTrackLabel(format: Format, trackIndex: Int): String {
        val lang = format.language?.takeIf { it.isNotBlank() }?.lowercase(Locale.ROOT)
        val langName = when (lang) {
            "bs" -> "Bosanski"
            "de" -> "Deutsch"
            "en" -> "English"
            "es" -> "Espa\u00f1ol"
            "fr" -> "Fran\u00e7ais"
            "hr" -> "Hrvatski"
            "it" -> "Italiano"
            "sr" -> "\u0421\u0440\u043f\u0441\u043a\u0438"
            else -> null
        }
        // Prefer the stream's own label, then the language name, then the raw code, then a numbered fallback
        val base = format.label?.takeIf { it.isNotBlank() }
            ?: if (langName != null) {
                if (lang != null) "$langName (${lang.uppercase(Locale.ROOT)})" else langName
            } else {
                // The number is trackIndex + 1 within its group, so tracks from two different
                // groups can both be labelled "Track 1".
                lang?.uppercase(Locale.ROOT) ?: uiText(this, R.string.runtime_track_value, trackIndex + 1)
            }
        val details = buildList {
            // The part after the last dot is kept, for example "audio/vnd.dts" gives "DTS". A MIME
            // type without a dot is kept whole.
            format.sampleMimeType?.substringAfterLast('.')?.uppercase(Locale.ROOT)?.let {
                if (it.isNotBlank()) add(it)
            }
            if (format.channelCount > 0) add("${format.channelCount}ch")
            if (format.selectionFlags and C.SELECTION_FLAG_DEFAULT != 0) {
                add(uiText(this@PlayerActivity, R.string.runtime_default_808d7dca))
            }
        }.joinToString(" \u2022 ")
        // For example: "English (EN) — DTS • 6ch • Default".
        return if (details.isNotBlank()) "$base \u2014 $details" else base
    }

    fun openAudioTrackChooser() {
        val player = this.player ?: return
        val tracks = getEmbeddedAudioTracks(player)
        if (tracks.isEmpty()) {
            toast(uiText(this, R.string.runtime_no_alternate_audio_tracks_detected_46544809))
            return
        }
        // First entry resets to automatic selection; the rest map to tracks[which - 1]
        val items = ArrayList<String>(tracks.size + 1)
        items.add(uiText(this, R.string.runtime_auto_default))
        items.addAll(tracks.map { it.label })
        AlertDialog.Builder(this)
            .setTitle(uiText(this, R.string.runtime_audio_acdac205))
            .setItems(items.toTypedArray()) { _, which ->
                if (which == 0) {
                    resetAudioTrackSelection()
                } else {
                    // Index 0 is the Auto entry, so "which" is shifted by one. For example, which
                    // = 2 maps to tracks[1].
                    selectEmbeddedAudioTrack(tracks[which - 1])
                }
            }
            .show()
    }

    private fun selectEmbeddedAudioTrack(picked: EmbeddedAudioTrack) {
        val player = this.player ?: return
        // The group index comes from the track list seen when the chooser opened. If that list has
        // since shrunk, the pick is dropped without a message.
        val group = player.currentTracks.groups.getOrNull(picked.groupIndex) ?: return
        val override = TrackSelectionOverride(group.mediaTrackGroup, listOf(picked.trackIndex))
        player.trackSelectionParameters = player.trackSelectionParameters.buildUpon()
            .setTrackTypeDisabled(C.TRACK_TYPE_AUDIO, false)
            .clearOverridesOfType(C.TRACK_TYPE_AUDIO)
            .addOverride(override)
            .build()
        player.volume = 1.0f
        PlaybackSelectionStore.saveAudio(this, contentKey, picked.language)
        toast(uiText(this, R.string.runtime_audio_value_0a429f9b, picked.label))
    }

    fun resetAudioTrackSelection() {
        val player = this.player ?: return
        player.trackSelectionParameters = player.trackSelectionParameters.buildUpon()
            .setTrackTypeDisabled(C.TRACK_TYPE_AUDIO, false)
            .clearOverridesOfType(C.TRACK_TYPE_AUDIO)
            .build()
        player.volume = 1.0f
        PlaybackSelectionStore.saveAudio(this, contentKey, null)
        toast(uiText(this, R.string.runtime_audio_default_4ceb4225))
    }

    private fun applySavedTrackSelections(p: ExoPlayer) {
        val url = p.currentMediaItem?.localConfiguration?.uri?.toString() ?: return
        // Stored choices are applied once per stream URL, so later manual picks on the same stream
        // are not overwritten.
        if (savedSelectionAppliedToUrl == url) return
        // Returns before marking the URL while no tracks are known yet, so a later call with
        // loaded tracks can still apply the choice.
        if (p.currentTracks.groups.isEmpty()) return

        val selection = PlaybackSelectionStore.read(this, contentKey)
        val builder = p.trackSelectionParameters.buildUpon()

        // A stored language wins; otherwise fall back to the preferred list when auto-language is on
        val audioLanguages = selection.audioLanguage
            ?.let { normalizeLanguage(it) }
            ?.takeIf { it.isNotBlank() }
            ?.let { listOf(it) }
            ?: preferredAudioLanguages.takeIf { autoAudioLanguage }
            ?: emptyList()

        // Languages are tried in list order. The first one with a supported audio track in any
        // group wins, so the order of preferredAudioLanguages matters.
        val audioOverride = audioLanguages.firstNotNullOfOrNull { lang ->
            p.currentTracks.groups.firstNotNullOfOrNull { group ->
                if (group.type == C.TRACK_TYPE_AUDIO) {
                    (0 until group.length).firstOrNull { i ->
                        group.isTrackSupported(i) && normalizeLanguage(group.getTrackFormat(i).language) == lang
                    }?.let { TrackSelectionOverride(group.mediaTrackGroup, listOf(it)) }
                } else {
                    null
                }
            }
        }

        var changed = false
        if (audioOverride != null) {
            builder.setTrackTypeDisabled(C.TRACK_TYPE_AUDIO, false)
                .clearOverridesOfType(C.TRACK_TYPE_AUDIO)
                .addOverride(audioOverride)
            changed = true
        }

        // A stored "off" takes precedence over any stored subtitle language.
        if (selection.subtitlesOff) {
            builder.setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true).clearOverridesOfType(C.TRACK_TYPE_TEXT)
            changed = true
        } else {
            val subtitleLanguage = selection.subtitleLanguage
            if (subtitleLanguage != null) {
                val subtitleOverride = p.currentTracks.groups.firstNotNullOfOrNull { group ->
                    if (group.type == C.TRACK_TYPE_TEXT) {
                        (0 until group.length).firstOrNull { i ->
                            group.isTrackSupported(i) &&
                                group.getTrackFormat(i).language.equals(subtitleLanguage, ignoreCase = true)
                        }?.let { TrackSelectionOverride(group.mediaTrackGroup, listOf(it)) }
                    } else {
                        null
                    }
                }
                if (subtitleOverride != null) {
                    builder.setTrackTypeDisabled(C.TRACK_TYPE_TEXT, false)
                        .clearOverridesOfType(C.TRACK_TYPE_TEXT)
                        .addOverride(subtitleOverride)
                    changed = true
                }
            }
        }

        // Parameters are only reassigned when an override was added, which avoids an extra track
        // selection.
        if (changed) {
            p.trackSelectionParameters = builder.build()
        }
        // Marked even when nothing matched or changed; the stored choice is not retried for this
        // URL.
        savedSelectionAppliedToUrl = url
    }
}
