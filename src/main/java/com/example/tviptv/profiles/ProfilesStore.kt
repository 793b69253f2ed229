package com.example.tviptv.profiles

import android.content.Context
import android.content.SharedPreferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import com.example.tviptv.AppPrefs
import com.example.tviptv.cloud.IptvCloudConfig
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.conflate
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first

/**
 * Viewer profiles. The list lives in AppPrefs as JSON under "profiles_json" (the key backups
 * sanitise); the active profile id is kept in SharedPreferences so it can be read without
 * suspending. EPG mappings and per-title playback choices are kept per active profile.
 */
object ProfilesStore {
    const val DEFAULT_PROFILE_ID = IptvCloudConfig.PROFILE_ID

    private const val ACTIVE_PREFS = "profiles_active_v1"
    private const val KEY_ACTIVE = "active_profile_id"
    private val KEY_PROFILES = stringPreferencesKey("profiles_json")

    private val adapter = Moshi.Builder().add(KotlinJsonAdapterFactory()).build()
        .adapter<List<UserProfile>>(Types.newParameterizedType(List::class.java, UserProfile::class.java))

    fun activeProfileIdNow(context: Context): String =
        activePrefs(context).getString(KEY_ACTIVE, null)?.takeIf { it.isNotBlank() } ?: DEFAULT_PROFILE_ID

    fun activeProfileIdFlow(context: Context): Flow<String> = callbackFlow {
        val prefs = activePrefs(context)
        val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
            if (key == KEY_ACTIVE) trySend(activeProfileIdNow(context))
        }
        prefs.registerOnSharedPreferenceChangeListener(listener)
        send(activeProfileIdNow(context))
        awaitClose { prefs.unregisterOnSharedPreferenceChangeListener(listener) }
    }.conflate().distinctUntilChanged()

    /** Creates the default profile when there is none and makes sure an active id is set. */
    suspend fun ensureDefault(context: Context) {
        AppPrefs.dataStore(context).edit { prefs ->
            val profiles = prefs[KEY_PROFILES]?.let { runCatching { adapter.fromJson(it) }.getOrNull() }.orEmpty()
            if (profiles.isEmpty()) {
                prefs[KEY_PROFILES] = adapter.toJson(listOf(UserProfile(DEFAULT_PROFILE_ID, "Default")))
            }
        }
        val active = activePrefs(context)
        if (active.getString(KEY_ACTIVE, null).isNullOrBlank()) {
            active.edit().putString(KEY_ACTIVE, DEFAULT_PROFILE_ID).apply()
        }
    }

    /** The stored profiles in their order. */
    suspend fun profiles(context: Context): List<UserProfile> =
        AppPrefs.dataStore(context).data.first()[KEY_PROFILES]
            ?.let { runCatching { adapter.fromJson(it) }.getOrNull() }.orEmpty()

    /** Replaces the profile list with what [change] makes of it. */
    suspend fun update(context: Context, change: (List<UserProfile>) -> List<UserProfile>) {
        AppPrefs.dataStore(context).edit { prefs ->
            val profiles = prefs[KEY_PROFILES]?.let { runCatching { adapter.fromJson(it) }.getOrNull() }.orEmpty()
            prefs[KEY_PROFILES] = adapter.toJson(change(profiles))
        }
    }

    /** Makes [profileId] the profile the stores read from now on. */
    fun setActive(context: Context, profileId: String) {
        activePrefs(context).edit().putString(KEY_ACTIVE, profileId).commit()
    }

    private fun activePrefs(context: Context) =
        context.applicationContext.getSharedPreferences(ACTIVE_PREFS, Context.MODE_PRIVATE)
}
