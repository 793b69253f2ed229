package com.example.tviptv.faza3

import android.content.Context

object PlayerPrefs {
    private const val PREFS = "faza3_player_prefs_v1"
    private const val KEY_LAST_LIVE = "last_live_channel"

    fun setLastLiveChannel(context: Context, id: Long) {
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putLong(KEY_LAST_LIVE, id)
            .apply()
    }
}
