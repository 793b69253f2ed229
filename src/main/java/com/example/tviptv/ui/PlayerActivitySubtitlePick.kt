/*
 * Downloads a chosen subtitle candidate behind a progress dialog. On success it remembers the
 * subtitle, captures a resume snapshot and replays the stream with it. Failures end in a toast,
 * and the finally block dismisses the dialog.
 */
package com.example.tviptv.ui

import android.util.Log

import com.example.tviptv.R
import com.example.tviptv.localization.uiText
import com.example.tviptv.subtitles.SubtitleCandidate

import java.util.Locale
import java.util.concurrent.CancellationException

internal suspend fun PlayerActivity.showSubtitlePick(list: List<SubtitleCandidate>, which: Int) {
    // The index which must be valid for list; an out-of-range value throws before any dialog
    // appears.
    val candidate = list[which]
    showSubtitleProgress(
        uiText(this, R.string.runtime_subtitles_17770471),
        uiText(this, R.string.runtime_downloading_value_subtitle, candidate.language.uppercase(Locale.ROOT))
    )
    try {
        val url = subManager.downloadLink(candidate)
        // A null or blank link counts as a failure and gets the plain failure toast, not the error
        // path.
        if (!url.isNullOrBlank()) {
            rememberExternalSubtitle(candidate, url)
            val snap = capturePlaybackResumeSnapshot(true)
            replayCurrentStreamAtSamePosition(url, candidate.language, snap)
            toast(
                uiText(
                    this, R.string.runtime_subtitles_value_b27d0423, candidate.language.uppercase(Locale.ROOT)
                )
            )
        } else {
            toast(uiText(this, R.string.runtime_subtitle_download_failed_5f613c7d))
        }
    } catch (cancelled: CancellationException) {
        throw cancelled
    } catch (error: Throwable) {
        Log.e("TvIptvPlayer", "Subtitle download failed", error)
        // The generic failure text is passed to subtitleErrorMessage along with the error.
        val message = subtitleErrorMessage(error, uiText(this, R.string.runtime_subtitle_download_failed))
        toast(message)
    } finally {
        dismissSubtitleProgress()
    }
}
