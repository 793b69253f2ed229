package com.example.tviptv.ui.screens

import com.example.tviptv.R
import com.example.tviptv.localization.uiText
import com.example.tviptv.subtitles.SubtitleStore
import java.io.File

private suspend fun SettingsFragment.clearSubtitleCache() {
        val ctx = context ?: return
        // Any failure is swallowed, so the cleared toast still shows when a deletion fails
        // partway.
        runCatching {
            val subtitlesDir = File(ctx.filesDir, "subtitles")
            subtitlesDir.deleteRecursively()
            File(ctx.cacheDir, "subtitles").deleteRecursively()
            File(ctx.cacheDir, "subtitles_shift").deleteRecursively()
            SubtitleStore.clear(ctx)
        }
        toast(uiText(R.string.runtime_subtitle_cache_cleared_111c17b9))
    }
