package com.example.tviptv.ui.screens

import com.example.tviptv.AppPrefs
import com.example.tviptv.R
import com.example.tviptv.localization.uiText
import com.example.tviptv.sync.SyncScheduler

private suspend fun SettingsFragment.saveSubtitleSettings() {
        val ctx = context ?: return
        // Blank or non-numeric input falls back to the default and is then clamped; "35" saves 20
        // and "abc" saves 6.
        val pad = (b.etSubPaddingPct.text?.toString()?.trim()?.toIntOrNull() ?: 6).coerceIn(0, 20)
        val delay = (b.etSubDelayMs.text?.toString()?.trim()?.toIntOrNull() ?: 0).coerceIn(-300_000, 300_000)
        val cacheDays = (b.etSubCacheDays.text?.toString()?.trim()?.toIntOrNull() ?: 30).coerceIn(1, 365)
        val cacheMaxMb = (b.etSubCacheMaxMb.text?.toString()?.trim()?.toIntOrNull() ?: 200).coerceIn(10, 2048)
        AppPrefs.saveSubtitleStyle(
            ctx,
            outlineOn = b.cbSubOutline.isChecked,
            paddingPercent = pad,
            delayMs = delay
        )
        AppPrefs.saveSubtitleCache(ctx, maxDays = cacheDays, maxMb = cacheMaxMb)
        // Cleanup is rescheduled only after the new cache limits are stored.
        SyncScheduler.scheduleSubtitleCleanup(ctx)
        // The clamped values are written back so the fields show what was actually saved.
        b.etSubPaddingPct.setText(pad.toString())
        b.etSubDelayMs.setText(delay.toString())
        b.etSubCacheDays.setText(cacheDays.toString())
        b.etSubCacheMaxMb.setText(cacheMaxMb.toString())
        toast(uiText(R.string.runtime_saved_subtitle_settings_a1055973))
    }
