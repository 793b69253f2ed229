package com.example.tviptv.ui.screens

import com.example.tviptv.AppPrefs
import com.example.tviptv.R
import com.example.tviptv.localization.uiText

private suspend fun SettingsFragment.saveSubtitlePrefs() {
        val ctx = context ?: return
        // Codes are saved as one comma-separated string, and the auto checkbox is saved as the
        // enabled flag.
        val langs = selectedSubtitleLanguageCodes.joinToString(",")
        val auto = b.cbSubAuto.isChecked
        AppPrefs.saveSubtitlePrefs(ctx, enabled = auto, languages = langs)
        updateSubtitleLanguagesButton()
        toast(uiText(R.string.runtime_saved_subtitle_preferences_e6319011))
    }
