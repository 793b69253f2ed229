package com.example.tviptv.ui.screens

import com.example.tviptv.AppPrefs
import com.example.tviptv.R
import com.example.tviptv.localization.uiText

private suspend fun SettingsFragment.saveAudioSettings() {
        val ctx = context ?: return
        // The normalized list, with its default fallback, is both saved and written back so the
        // field matches what is stored.
        val langs = normalizedLanguages(
            b.etAudioLangs.text?.toString().orEmpty(),
            defaultValue = "hr,en,bs,sr,de"
        )
        val auto = b.cbAudioAuto.isChecked
        AppPrefs.saveAudioPrefs(ctx, autoSelect = auto, languages = langs)
        b.etAudioLangs.setText(langs)
        toast(uiText(R.string.runtime_saved_audio_settings_039c237d))
    }
