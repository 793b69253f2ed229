package com.example.tviptv.ui

import android.util.Log
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import com.example.tviptv.AppPrefs
import com.example.tviptv.R
import com.example.tviptv.databinding.ActivityPlayerBinding
import com.example.tviptv.databinding.DialogSubtitleProgressBinding
import com.example.tviptv.localization.uiText
import com.example.tviptv.security.SensitiveDataRedactor
import com.example.tviptv.subtitles.SubtitleCandidate
import com.example.tviptv.subtitles.SubtitleManager
import com.example.tviptv.util.MediaTitleNormalizer
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

// This file shows one part of the PlayerActivity class: the subtitle search and its
// progress dialog, plus the helpers that label and clean subtitle candidates.
// Members used here but declared in other parts:
//   private suspend fun buildSubtitleLookupContext(): SubtitleLookupContext
//   private fun showSubtitlePickDialog(query: String, list: List<SubtitleCandidate>)
//   fun toast(msg: String)
//   private class SubtitleLookupContext
class PlayerActivity : ResponsiveTvActivity() {

    private lateinit var binding: ActivityPlayerBinding
    private var subtitleJob: Job? = null
    private var subtitleProgressDialog: AlertDialog? = null

    private lateinit var subManager: SubtitleManager

    private fun openOpenSubtitlesSearch(queryOverride: String?) {
        subtitleJob?.cancel()
        subtitleJob = lifecycleScope.launch {
            showSubtitleProgress(
                uiText(this@PlayerActivity, R.string.runtime_subtitles_17770471),
                uiText(this@PlayerActivity, R.string.runtime_searching_preferred_languages)
            )
            try {
                val ctx = buildSubtitleLookupContext()

                val fromOverride = queryOverride
                    ?.trim()
                    ?.takeIf { it.isNotBlank() }
                    ?.let(MediaTitleNormalizer::parse)
                val requestedTitle = fromOverride?.cleanTitle?.takeIf { it.isNotBlank() }
                    ?: ctx.subtitleBaseTitle.takeIf { it.isNotBlank() }
                    ?: ctx.query

                if (requestedTitle.isBlank()) {
                    toast(uiText(this@PlayerActivity, R.string.runtime_the_title_is_empty_use_manual_search_dd304727))
                    return@launch
                }

                val year = fromOverride?.year ?: ctx.year
                val season = fromOverride?.season ?: ctx.seasonNumber
                val episode = fromOverride?.episode ?: ctx.episodeNumber
                val mediaType = if (fromOverride?.isSeries() == true) "episode" else ctx.type
                val preferredLangs = AppPrefs.subtitleLangsFlow(this@PlayerActivity).first()
                    .trim()
                    .ifBlank { "" }
                val exactList = subManager.search(
                    requestedTitle,
                    preferredLangs,
                    mediaType,
                    year,
                    season,
                    episode
                )
                val list = exactList

                if (list.isEmpty()) {
                    toast(uiText(this@PlayerActivity, R.string.runtime_no_subtitles_found_4daa578a))
                    return@launch
                }

                val resultTitle = fromOverride?.displayTitle
                    ?.let { display -> display.takeIf { it.isNotBlank() } ?: requestedTitle }
                    ?: ctx.displayTitle
                dismissSubtitleProgress()
                showSubtitlePickDialog(resultTitle, list)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                Log.e("", "Subtitle search failed", e)
                toast(subtitleErrorMessage(e, uiText(this@PlayerActivity, R.string.runtime_subtitle_search_failed)))
            } finally {
                dismissSubtitleProgress()
            }
        }
    }

    private fun buildSubtitlePickerLabel(index: Int, candidate: SubtitleCandidate): String {
        val language = candidate.language.trim().uppercase()
        val title = cleanExternalSubtitleLabel(candidate.title)
        val parts = mutableListOf<String>()
        if (title.isNotBlank()) parts += title
        candidate.source?.trim()?.takeIf { it.isNotBlank() }?.let { source ->
            parts += when (source.lowercase()) {
                "opensubtitles", "open_subtitles" -> "OpenSubtitles"
                "titlovi", "titlovi.com" -> "Titlovi.com"
                else -> source
            }
        }
        if (candidate.cached) parts += uiText(this, R.string.runtime_cached)

        return buildString {
            append(index + 1)
            append(". ")
            append(language)
            parts.distinct().forEach { value ->
                append("")
                append(value)
            }
        }
    }

    private fun cleanExternalSubtitleLabel(label: String): String {
        val noisyTokens = setOf(
            "",
            "titlovi",
            "opensubtitles",
            "open subtitles",
            "",
            "cached",
            "manual"
        )
        val languageCodes = setOf("", "", "", "", "", "", "", "", "", "", "", "")
        val pieces = label.split(*charArrayOf())
            .map(String::trim)
            .filter(String::isNotBlank)
            .filterNot { piece ->
                val normalized = piece.lowercase()
                normalized in noisyTokens || normalized in languageCodes
            }
        val title = pieces.lastOrNull() ?: label
        return title
            .replace(Regex("""(?i)\b(vps|titlovi|opensubtitles|open subtitles|cached|manual)\b"""), "")
            .replace(Regex(""), " ")
            .trim(*charArrayOf())
    }

    internal fun showSubtitleProgress(title: String, message: String) {
        if (isFinishing || isDestroyed) return
        dismissSubtitleProgress()
        val progressBinding = DialogSubtitleProgressBinding.inflate(layoutInflater)
        progressBinding.tvSubtitleProgressMessage.text = message
        subtitleProgressDialog = AlertDialog.Builder(this)
            .setTitle(title)
            .setView(progressBinding.root)
            .setNegativeButton(android.R.string.cancel) { _, _ ->
                subtitleJob?.cancel()
            }
            .setOnCancelListener {
                subtitleJob?.cancel()
            }
            .create()
            .also { it.show() }
    }

    internal fun dismissSubtitleProgress() {
        subtitleProgressDialog?.dismiss()
        subtitleProgressDialog = null
    }

    internal fun subtitleErrorMessage(error: Throwable, fallback: String): String {
        val raw = SensitiveDataRedactor.redact(error.message.orEmpty())
            .replace(Regex(""), " ")
            .trim()
            .take(180)
        return raw.ifBlank { fallback }
    }

}
