package com.example.tviptv.ui

import android.text.InputType
import android.view.View
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.media3.common.C
import androidx.media3.common.Player
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.exoplayer.ExoPlayer
import com.example.tviptv.R
import com.example.tviptv.databinding.ActivityPlayerBinding
import com.example.tviptv.localization.uiText
import com.example.tviptv.subtitles.SubtitleDelayPolicy
import com.example.tviptv.util.MediaTitleNormalizer
import java.util.Locale

class PlayerActivity : ResponsiveTvActivity() {

    private lateinit var binding: ActivityPlayerBinding
    private var player: ExoPlayer? = null

    private var audioRecoveryAttempt: Int = 0

    private var currentSubtitleDelayMs: Long = 0L

    private var resolvedLookupContext: SubtitleLookupContext? = null

    private fun normalizeLanguage(language: String?): String {
        // The region suffix after '-' or '_' is dropped, and three-letter codes map to two-letter
        // ones. For example, "HRV_hr" becomes "hr". Null or blank input gives an empty string.
        val raw = language?.trim()?.lowercase(Locale.ROOT)
            ?.substringBefore('-')
            ?.substringBefore('_')
            .orEmpty()

        return when (raw) {
            "srp" -> "sr"
            "cro", "hrv", "hr" -> "hr"
            "bos", "bs" -> "bs"
            "eng", "en" -> "en"
            "deu", "ger", "de" -> "de"
            "fre", "fra", "fr" -> "fr"
            "ita", "it" -> "it"
            "spa", "es" -> "es"
            else -> raw
        }
    }

    private fun scheduleAudioRecovery(exo: ExoPlayer, delayMs: Long) {
        binding.playerView.postDelayed(
            {
                val current = player ?: return@postDelayed
                // A delayed callback can outlive the player it was posted for. It does nothing if
                // the player has since been cleared or replaced.
                if (current !== exo) return@postDelayed
                if (current.playbackState != Player.STATE_READY) return@postDelayed
                // Recovery runs only when the player is ready but no audio format is being
                // decoded.
                if (current.audioFormat != null) return@postDelayed

                // Ako audio traka i dalje nije dekodirana, pokušaj eksplicitno isključiti mute i re-odabrati audio.
                current.trackSelectionParameters = current.trackSelectionParameters
                    .buildUpon()
                    .setTrackTypeDisabled(C.TRACK_TYPE_AUDIO, false)
                    .clearOverridesOfType(C.TRACK_TYPE_AUDIO)
                    .build()
                // Each retry passes the next counter value, so repeated recoveries cycle through
                // the candidate tracks instead of retrying the same one.
                ensureAudioTrackEnabled(current, fallbackOffset = audioRecoveryAttempt++)
                current.volume = 1f
            },
            delayMs
        )
    }

    private fun ensureAudioTrackEnabled(current: ExoPlayer, fallbackOffset: Int = 0) {
        val tracks = current.currentTracks
        val audioGroups = tracks.groups.withIndex().filter { it.value.type == C.TRACK_TYPE_AUDIO }
        if (audioGroups.isEmpty()) return

        val hasSelectedAudio = audioGroups.any { (_, group) ->
            (0 until group.length).any { i -> group.isTrackSelected(i) }
        }

        val activeAudioDecoding = current.audioFormat != null
        // When audio is both selected and decoding, only the volume is restored and the current
        // selection is kept.
        if (hasSelectedAudio && activeAudioDecoding) {
            current.volume = 1f
            return
        }

        val candidate = audioGroups
            .flatMap { (groupIndex, group) ->
                (0 until group.length)
                    .filter { trackIndex -> group.isTrackSupported(trackIndex) }
                    .map { trackIndex -> groupIndex to trackIndex }
            }
            .let { candidates ->
                if (candidates.isEmpty()) emptyList() else candidates.sortedByDescending { (groupIndex, trackIndex) ->
                    tracks.groups[groupIndex].getTrackFormat(trackIndex).channelCount
                }
            }

        // With no supported audio tracks, the track parameters are left unchanged.
        if (candidate.isEmpty()) return

        // The offset is clamped at zero so the modulo can never produce a negative index.
        val safeOffset = fallbackOffset.coerceAtLeast(0)
        // The offset wraps around the list: with 3 candidates, offset 4 picks index 1.
        val (targetGroupIndex, targetTrackIndex) = candidate[safeOffset % candidate.size]
        val group = tracks.groups[targetGroupIndex]
        val override = TrackSelectionOverride(group.mediaTrackGroup, listOf(targetTrackIndex))

        current.trackSelectionParameters = current.trackSelectionParameters
            .buildUpon()
            .setTrackTypeDisabled(C.TRACK_TYPE_AUDIO, false)
            .clearOverridesOfType(C.TRACK_TYPE_AUDIO)
            .addOverride(override)
            .build()

        current.volume = 1f
    }

    private fun inferYearFromTitle(title: String): Int? {
        // This takes the first 19xx or 20xx run. There are no word boundaries, so it can match
        // inside a longer number: "12019" gives 2019.
        val match = Regex("(19|20)\\d{2}").find(title)
        return match?.value?.toIntOrNull()
    }

    private fun hookCcButtonToUnifiedSubtitles() {
        // Koristi standardnu CC ikonu u playeru, ali otvori naš unificirani izbornik
        binding.playerView.setShowSubtitleButton(true)

        // The lookup is deferred until after pending view work so the controller buttons can be
        // found. Both ids are tried, and any id that is missing is skipped.
        binding.playerView.post {
            interceptClick(androidx.media3.ui.R.id.exo_subtitle)
            interceptClick(androidx.media3.ui.R.id.exo_subtitles)
        }
    }

    private fun interceptClick(viewId: Int) {
        val view = binding.playerView.findViewById<View?>(viewId) ?: return
        view.setOnClickListener {
            openUnifiedSubtitleChooser()
        }
        // The button is made focusable so it can be reached with a remote D-pad.
        view.isFocusable = true
        view.isFocusableInTouchMode = true
    }

    fun openUnifiedSubtitleChooser() {
        val current = player
        val embedded = current?.let { getEmbeddedSubtitleTracks(it) } ?: emptyList()

        val options = mutableListOf<CharSequence>()
        options.add(uiText(R.string.runtime_search_subtitles))
        options.add(uiText(R.string.runtime_manual_search))
        options.add(uiText(R.string.runtime_synchronization_value, SubtitleDelayPolicy.format(currentSubtitleDelayMs)))
        options.add(uiText(R.string.runtime_off_upper))
        embedded.forEach { options.add(it.label) }

        AlertDialog.Builder(this)
            .setTitle(uiText(R.string.runtime_subtitles_17770471))
            .setItems(options.toTypedArray()) { _, which ->
                when (which) {
                    0 -> {
                        openOpenSubtitlesSearch()
                    }
                    1 -> {
                        promptSubtitleSearchQuery()
                    }
                    2 -> openSubtitleDelayDialog()
                    3 -> turnSubtitlesOff()
                    else -> {
                        // The first four rows are fixed, so embedded tracks start at index 4. The
                        // embedded list is captured when the dialog opens, so the index still
                        // matches the rows shown even if the player's tracks change later.
                        val pickedIdx = which - 4
                        selectEmbeddedSubtitleTrack(embedded[pickedIdx])
                    }
                }
            }
            .show()
    }

    /**
     * Mali dijalog koji prikazuje prethodnu pretragu da korisnik može urediti upit
     * i ponovno pokrenuti OpenSubtitles pretragu.
     */
    fun promptSubtitleSearchQuery() {
        // The suggestion uses the resolved base title, or the query when that title is blank.
        // Failing both, it uses the cleaned title extra, or the raw extra if cleaning leaves
        // nothing.
        val suggested = resolvedLookupContext?.subtitleBaseTitle?.let { base ->
            if (base.isBlank()) resolvedLookupContext?.query else base
        }
            ?: intent.getStringExtra("extra_title")?.trim().orEmpty().let { raw ->
                MediaTitleNormalizer.parse(raw).cleanTitle.ifBlank { raw }
            }

        val input = EditText(this).apply {
            hint = uiText(R.string.runtime_e_g_dune_2021_9c302af4)
            setText(suggested)
            inputType = InputType.TYPE_CLASS_TEXT
            // This puts the cursor after the prefilled text.
            setSelection(text?.length ?: 0)
        }

        AlertDialog.Builder(this)
            .setTitle(uiText(R.string.runtime_subtitle_search_377e1625))
            .setView(input)
            .setPositiveButton(uiText(R.string.runtime_search_bce06414)) { d, _ ->
                d.dismiss()
                val q = input.text?.toString()?.trim().orEmpty()
                if (q.isBlank()) {
                    toast(uiText(R.string.runtime_empty_query_bbc600af))
                } else {
                    openOpenSubtitlesSearch(queryOverride = q)
                }
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    private fun getEmbeddedSubtitleTracks(current: ExoPlayer): List<EmbeddedSubtitleTrack> {
        val result = mutableListOf<EmbeddedSubtitleTrack>()
        val tracks = current.currentTracks
        tracks.groups.forEachIndexed { groupIndex, group ->
            if (group.type != C.TRACK_TYPE_TEXT) return@forEachIndexed
            for (trackIndex in 0 until group.length) {
                // Unsupported tracks are left out so every entry can actually be selected.
                if (!group.isTrackSupported(trackIndex)) continue
                val format = group.getTrackFormat(trackIndex)
                result.add(
                    EmbeddedSubtitleTrack(
                        buildSubtitleTrackLabel(format, trackIndex),
                        groupIndex,
                        trackIndex,
                        format.language?.trim()?.lowercase(Locale.ROOT)?.takeIf { it.isNotBlank() }
                    )
                )
            }
        }
        return result
    }

    private fun buildSubtitleTrackLabel(format: androidx.media3.common.Format, trackIndex: Int): String {
        val lang = format.language?.takeIf { it.isNotBlank() }?.lowercase(Locale.ROOT)
        val localizedLang = when (lang) {
            "hr" -> "Hrvatski"
            "bs" -> "Bosanski"
            "en" -> "English"
            "de" -> "Deutsch"
            "fr" -> "Français"
            "it" -> "Italiano"
            "es" -> "Español"
            "sr" -> "Српски"
            else -> null
        }

        // Label priority is: the track's own label, then the localized name with its code
        // ("Hrvatski (HR)"), then the uppercased code, then a 1-based track number.
        val label = format.label?.takeIf { it.isNotBlank() } ?: localizedLang?.let { l ->
            if (lang != null) "$l (${lang.uppercase(Locale.ROOT)})" else l
        } ?: lang?.uppercase(Locale.ROOT) ?: uiText(R.string.runtime_track_value, trackIndex + 1)

        val badges = buildList {
            if ((format.roleFlags and C.ROLE_FLAG_CAPTION) != 0) add("SDH")
            if ((format.selectionFlags and C.SELECTION_FLAG_FORCED) != 0) add(uiText(R.string.runtime_forced))
        }.takeIf { it.isNotEmpty() }?.joinToString(" • ")

        // Example result: "English (EN) — SDH • Forced".
        return if (badges.isNullOrBlank()) label else "$label — $badges"
    }

}
