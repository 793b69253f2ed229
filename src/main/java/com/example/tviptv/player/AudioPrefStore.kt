/*
 * Persists each content item's chosen audio language as one JSON map stored under a single
 * DataStore string key. get reads the current preferences snapshot once and looks up the content
 * key. put rewrites the whole map inside a DataStore edit and stamps the current time. In both
 * paths, stored JSON that fails to parse is treated as an empty map, so the next put replaces it.
 */
package com.example.tviptv.player

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import com.example.tviptv.AppPrefs
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

object AudioPrefStore {
    /**
     * All selections share this one key, and its value maps content keys to AudioSelection
     * objects.
     */
    private val KEY_AUDIO = stringPreferencesKey("audio_sel_json")

    private val moshi: Moshi = Moshi.Builder()
        .add(KotlinJsonAdapterFactory())
        .build()

    private val type = Types.newParameterizedType(
        Map::class.java,
        String::class.java,
        AudioSelection::class.java
    )
    private val adapter = moshi.adapter<Map<String, AudioSelection>>(type)

    /** Returns the saved selection for a given content key, or null. */
    suspend fun get(ctx: Context, contentKey: String): AudioSelection? =
        AppPrefs.dataStore(ctx).data
            .map { prefs ->
                val json = prefs[KEY_AUDIO].orEmpty()
                // orEmpty turns a null parse result into an empty map, and runCatching does the
                // same on parse failure, so get returns null instead of throwing.
                runCatching { adapter.fromJson(json).orEmpty() }.getOrDefault(emptyMap())[contentKey]
            }
            .first()

    /** Saves/updates the selection for a given content key. */
    suspend fun put(ctx: Context, contentKey: String, language: String) {
        // edit serialises this read-modify-write, so concurrent puts keep each other's entries.
        AppPrefs.dataStore(ctx).edit { prefs ->
            val json = prefs[KEY_AUDIO].orEmpty()
            val current = runCatching { adapter.fromJson(json).orEmpty() }.getOrDefault(emptyMap())
            val updated = HashMap(current)
            // Replaces any earlier entry for contentKey and keeps all other entries.
            updated[contentKey] = AudioSelection(language = language, lastUsedMs = System.currentTimeMillis())
            prefs[KEY_AUDIO] = adapter.toJson(updated)
        }
    }
}
