/*
 * Saves a subtitle delay for the current content, replays the stream at the same position with the
 * given subtitle, and shows the formatted delay in a toast.
 */
package com.example.tviptv.ui

import com.example.tviptv.R
import com.example.tviptv.localization.uiText
import com.example.tviptv.subtitles.SubtitleDelayPolicy
import com.example.tviptv.subtitles.SubtitleStore

internal suspend fun PlayerActivity.applySubtitleDelay(subtitleUrl: String, delayMs: Long) {
    // Without a content key the delay is not stored, but the replay and toast still run.
    contentKey?.let { key -> SubtitleStore.updateDelay(this, key, delayMs) }
    replayCurrentStreamAtSamePosition(subtitleUrl, currentSubtitleLang)
    toast(
        uiText(
            this, R.string.runtime_subtitle_synchronization_value_f261b38e, SubtitleDelayPolicy.format(delayMs)
        )
    )
}
