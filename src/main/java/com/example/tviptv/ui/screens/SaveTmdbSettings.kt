package com.example.tviptv.ui.screens

import com.example.tviptv.AppPrefs
import com.example.tviptv.R
import com.example.tviptv.localization.uiText

private suspend fun SettingsFragment.saveTmdbSettings() {
        val ctx = context ?: return
        // Values are saved as typed, with no trimming or validation; missing text becomes empty.
        AppPrefs.saveTmdb(
            context = ctx,
            apiKey = b.etTmdbApiKey.text?.toString().orEmpty(),
            language = b.etTmdbLang.text?.toString().orEmpty()
        )
        toast(uiText(R.string.runtime_saved_tmdb_settings_e6cd7361))
    }
