package com.example.tviptv

import android.content.Context
import android.content.SharedPreferences
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStoreFile
import com.example.tviptv.cloud.IptvCloudConfig
import com.example.tviptv.prefs.XtreamCreds
import com.example.tviptv.providers.ProviderAccountsStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.job

/**
 * The app's settings: one preferences DataStore (the file backups export), plus a synchronous
 * mirror of the DNS settings for the code that builds HTTP clients. Provider credentials live in
 * [ProviderAccountsStore].
 */
object AppPrefs {
    private const val NETWORK_MIRROR_PREFS = "delta_network_settings"
    private const val DEFAULT_DOH_PROVIDER = "cloudflare"

    // Credentials of the single-provider versions, moved into the account store on update.
    private val KEY_XTREAM_BASE = stringPreferencesKey("xtream_base")
    private val KEY_XTREAM_USER = stringPreferencesKey("xtream_user")
    private val KEY_XTREAM_PASS = stringPreferencesKey("xtream_pass")

    private val KEY_OSUB_API_KEY = stringPreferencesKey("osub_api_key")
    private val KEY_OSUB_USER = stringPreferencesKey("osub_user")
    private val KEY_OSUB_PASS = stringPreferencesKey("osub_pass")
    private val KEY_TMDB_API_KEY = stringPreferencesKey("tmdb_api_key")
    private val KEY_TMDB_LANG = stringPreferencesKey("tmdb_lang")

    private val KEY_SUB_AUTO = booleanPreferencesKey("sub_auto")
    private val KEY_SUB_LANGS = stringPreferencesKey("sub_langs")
    private val KEY_SUB_FONT_PCT = intPreferencesKey("sub_font_pct")
    val KEY_SUB_OUTLINE = booleanPreferencesKey("sub_outline")
    val KEY_SUB_PADDING_PCT = intPreferencesKey("sub_padding_pct")
    val KEY_SUB_DELAY_MS = intPreferencesKey("sub_delay_ms")
    private val KEY_SUB_CACHE_DAYS = intPreferencesKey("sub_cache_days")
    private val KEY_SUB_CACHE_MAX_MB = intPreferencesKey("sub_cache_max_mb")

    private val KEY_AUDIO_AUTO = booleanPreferencesKey("audio_auto")
    private val KEY_AUDIO_LANGS = stringPreferencesKey("audio_langs")
    private val KEY_PLAYBACK_MAX_RETRIES = intPreferencesKey("playback_max_retries")
    private val KEY_LIVE_BUFFER_PROFILE = stringPreferencesKey("live_buffer_profile")

    private val KEY_EPG_TIME_SHIFT_MIN = intPreferencesKey("epg_time_shift_minutes")
    private val KEY_TV_SHOW_EPG = booleanPreferencesKey("tv_show_epg")
    private val KEY_TV_SHOW_LOGO = booleanPreferencesKey("tv_show_logo")
    private val KEY_TV_COMPACT = booleanPreferencesKey("tv_compact")
    private val KEY_TV_FONT_SCALE = intPreferencesKey("tv_font_scale")
    private val KEY_TV_LAST_CHANNEL_TOGGLE = booleanPreferencesKey("tv_last_channel_toggle")
    private val KEY_DVR_ENABLED = booleanPreferencesKey("dvr_enabled")

    private val KEY_DOH_ENABLED = booleanPreferencesKey("doh_enabled")
    private val KEY_DOH_PROVIDER = stringPreferencesKey("doh_provider")

    private val KEY_LAST_SYNC_MS = longPreferencesKey("last_sync_ms")
    private val KEY_MEDIA_CATEGORY_SETUP_DONE = booleanPreferencesKey("media_category_setup_done")
    private val KEY_LAST_TV_CATEGORY = stringPreferencesKey("last_tv_category")
    private val KEY_LAST_SERIES_CATEGORY = stringPreferencesKey("last_series_category")
    private val KEY_STARTUP_MOVIE_CATEGORIES = stringPreferencesKey("startup_movie_categories")
    private val KEY_STARTUP_SERIES_CATEGORIES = stringPreferencesKey("startup_series_categories")
    private val KEY_MOVIE_CATEGORY_WHITELIST = stringPreferencesKey("movie_category_whitelist")
    private val KEY_SERIES_CATEGORY_WHITELIST = stringPreferencesKey("series_category_whitelist")
    private val KEY_TV_CATEGORY_WHITELIST = stringPreferencesKey("tv_category_whitelist")

    private class OpenStore(val app: Context, val scope: CoroutineScope, val store: DataStore<Preferences>)
    @Volatile private var open: OpenStore? = null

    /** The one settings DataStore of the running application. */
    fun dataStore(context: Context): DataStore<Preferences> {
        val app = context.applicationContext
        open?.let { if (it.app === app) return it.store }
        return synchronized(this) {
            open?.takeIf { it.app === app }?.store ?: run {
                // A new application instance (as in tests) opens its own file; the old one is let go.
                open?.scope?.coroutineContext?.job?.cancel()
                val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
                PreferenceDataStoreFactory.create(scope = scope) { app.preferencesDataStoreFile("settings") }
                    .also { open = OpenStore(app, scope, it) }
            }
        }
    }

    /** Releases the file; the next [dataStore] call opens it again. */
    internal suspend fun closeDataStore() {
        val closing = synchronized(this) { open.also { open = null } }
        closing?.scope?.coroutineContext?.job?.cancelAndJoin()
    }

    private fun <T> read(context: Context, key: Preferences.Key<T>, default: T): Flow<T> =
        dataStore(context).data.map { it[key] ?: default }

    private suspend fun <T> write(context: Context, key: Preferences.Key<T>, value: T) {
        dataStore(context).edit { it[key] = value }
    }

    // ── Provider credentials ─────────────────────────────────────────────────

    /** The active account's connection fields, null when none is active; emits on every change. */
    fun credsFlow(context: Context): Flow<XtreamCreds?> = callbackFlow {
        val prefs = ProviderAccountsStore.prefs(context)
        val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, _ ->
            trySend(ProviderAccountsStore.activeAccountNow(context)?.credentials())
        }
        prefs.registerOnSharedPreferenceChangeListener(listener)
        send(ProviderAccountsStore.activeAccountNow(context)?.credentials())
        awaitClose { prefs.unregisterOnSharedPreferenceChangeListener(listener) }
    }.distinctUntilChanged()

    internal suspend fun legacyCreds(context: Context): XtreamCreds? {
        val prefs = dataStore(context).data.first()
        val base = prefs[KEY_XTREAM_BASE]?.takeIf { it.isNotBlank() } ?: return null
        return XtreamCreds(base, prefs[KEY_XTREAM_USER].orEmpty(), prefs[KEY_XTREAM_PASS].orEmpty())
    }

    /** Moves the plain-text credentials of older versions into the account store. */
    suspend fun migrateCredentialsToVault(context: Context) {
        ProviderAccountsStore.ensureMigrated(context)
        dataStore(context).edit {
            it.remove(KEY_XTREAM_BASE)
            it.remove(KEY_XTREAM_USER)
            it.remove(KEY_XTREAM_PASS)
        }
    }

    // ── Subtitles ────────────────────────────────────────────────────────────

    fun subtitleAutoFlow(context: Context): Flow<Boolean> = read(context, KEY_SUB_AUTO, IptvCloudConfig.AUTO_SUBTITLES)
    fun subtitleLangsFlow(context: Context): Flow<String> = read(context, KEY_SUB_LANGS, "hr,sr,bs,en")
    suspend fun setSubtitleAuto(context: Context, enabled: Boolean) = write(context, KEY_SUB_AUTO, enabled)
    suspend fun setSubtitleLangs(context: Context, csv: String) = write(context, KEY_SUB_LANGS, csv)

    suspend fun saveSubtitlePrefs(context: Context, enabled: Boolean, languages: String) {
        dataStore(context).edit {
            it[KEY_SUB_AUTO] = enabled
            it[KEY_SUB_LANGS] = languages
        }
    }

    /** Subtitle size step, 2..10. */
    fun subtitleFontPctFlow(context: Context): Flow<Int> = read(context, KEY_SUB_FONT_PCT, 7)
    suspend fun setSubtitleFontPct(context: Context, pct: Int) = write(context, KEY_SUB_FONT_PCT, pct)

    /** Sizes stored outside today's 2..10 steps (older scale) become the default 7. */
    suspend fun migrateSubtitleFontDefaultToSeven(context: Context) {
        dataStore(context).edit { prefs ->
            val current = prefs[KEY_SUB_FONT_PCT] ?: return@edit
            if (current !in 2..10) prefs[KEY_SUB_FONT_PCT] = 7
        }
    }

    fun subtitleOutlineFlow(context: Context): Flow<Boolean> = read(context, KEY_SUB_OUTLINE, true)
    fun subtitlePaddingPctFlow(context: Context): Flow<Int> = read(context, KEY_SUB_PADDING_PCT, 6)
    fun subtitleDelayMsFlow(context: Context): Flow<Int> = read(context, KEY_SUB_DELAY_MS, 0)

    /**
     * Values are clamped before storing: padding to 0..20, delay to ±300000 ms, so 400000 becomes
     * 300000.
     */
    suspend fun saveSubtitleStyle(context: Context, outlineOn: Boolean, paddingPercent: Int, delayMs: Int) {
        dataStore(context).edit { prefs ->
            prefs[KEY_SUB_OUTLINE] = outlineOn
            prefs[KEY_SUB_PADDING_PCT] = paddingPercent.coerceIn(0, 20)
            prefs[KEY_SUB_DELAY_MS] = delayMs.coerceIn(-300_000, 300_000)
        }
    }

    fun subtitleCacheDaysFlow(context: Context): Flow<Int> = read(context, KEY_SUB_CACHE_DAYS, 30)
    fun subtitleCacheMaxMbFlow(context: Context): Flow<Int> = read(context, KEY_SUB_CACHE_MAX_MB, 200)

    suspend fun saveSubtitleCache(context: Context, maxDays: Int, maxMb: Int) {
        dataStore(context).edit {
            it[KEY_SUB_CACHE_DAYS] = maxDays
            it[KEY_SUB_CACHE_MAX_MB] = maxMb
        }
    }

    fun osubApiKeyFlow(context: Context): Flow<String> = read(context, KEY_OSUB_API_KEY, "")
    fun osubUserFlow(context: Context): Flow<String> = read(context, KEY_OSUB_USER, "")
    fun osubPassFlow(context: Context): Flow<String> = read(context, KEY_OSUB_PASS, "")
    suspend fun setOsubApiKey(context: Context, value: String?) = write(context, KEY_OSUB_API_KEY, value.orEmpty())
    suspend fun setOsubUser(context: Context, value: String?) = write(context, KEY_OSUB_USER, value.orEmpty())
    suspend fun setOsubPass(context: Context, value: String?) = write(context, KEY_OSUB_PASS, value.orEmpty())

    // ── Audio and playback ───────────────────────────────────────────────────

    fun audioAutoFlow(context: Context): Flow<Boolean> = read(context, KEY_AUDIO_AUTO, true)
    fun audioLangsFlow(context: Context): Flow<String> = read(context, KEY_AUDIO_LANGS, "hr,en,bs,sr,de")
    suspend fun setAudioAuto(context: Context, enabled: Boolean) = write(context, KEY_AUDIO_AUTO, enabled)
    suspend fun setAudioLangs(context: Context, langs: String) = write(context, KEY_AUDIO_LANGS, langs)

    suspend fun saveAudioPrefs(context: Context, autoSelect: Boolean, languages: String) {
        dataStore(context).edit {
            it[KEY_AUDIO_AUTO] = autoSelect
            it[KEY_AUDIO_LANGS] = languages
        }
    }

    fun playbackMaxRetriesFlow(context: Context): Flow<Int> = read(context, KEY_PLAYBACK_MAX_RETRIES, 3)
    suspend fun setPlaybackMaxRetries(context: Context, retries: Int) = write(context, KEY_PLAYBACK_MAX_RETRIES, retries)

    /** "stable" or "fast". */
    fun liveBufferProfileFlow(context: Context): Flow<String> = read(context, KEY_LIVE_BUFFER_PROFILE, "stable")
    suspend fun setLiveBufferProfile(context: Context, profile: String?) =
        write(context, KEY_LIVE_BUFFER_PROFILE, profile ?: "stable")

    // ── Live TV and EPG ──────────────────────────────────────────────────────

    fun epgTimeShiftMinutesFlow(context: Context): Flow<Int> = read(context, KEY_EPG_TIME_SHIFT_MIN, 0)
    suspend fun setEpgTimeShiftMinutes(context: Context, minutes: Int) = write(context, KEY_EPG_TIME_SHIFT_MIN, minutes)

    fun tvShowEpgFlow(context: Context): Flow<Boolean> = read(context, KEY_TV_SHOW_EPG, true)
    fun tvShowLogoFlow(context: Context): Flow<Boolean> = read(context, KEY_TV_SHOW_LOGO, true)
    fun tvCompactFlow(context: Context): Flow<Boolean> = read(context, KEY_TV_COMPACT, false)
    fun tvLastChannelToggleFlow(context: Context): Flow<Boolean> = read(context, KEY_TV_LAST_CHANNEL_TOGGLE, false)
    fun dvrEnabledFlow(context: Context): Flow<Boolean> = read(context, KEY_DVR_ENABLED, false)
    suspend fun setTvShowEpg(context: Context, value: Boolean) = write(context, KEY_TV_SHOW_EPG, value)
    suspend fun setTvShowLogo(context: Context, value: Boolean) = write(context, KEY_TV_SHOW_LOGO, value)
    suspend fun setTvCompact(context: Context, value: Boolean) = write(context, KEY_TV_COMPACT, value)
    suspend fun setTvLastChannelToggle(context: Context, value: Boolean) = write(context, KEY_TV_LAST_CHANNEL_TOGGLE, value)

    /** 0 normal, 1 big. */
    fun tvFontScaleFlow(context: Context): Flow<Int> = read(context, KEY_TV_FONT_SCALE, 0)
    suspend fun setTvFontScale(context: Context, scale: Int) = write(context, KEY_TV_FONT_SCALE, scale)

    // ── Network (DNS over HTTPS) ─────────────────────────────────────────────

    fun dohEnabledFlow(context: Context): Flow<Boolean> = read(context, KEY_DOH_ENABLED, false)
    fun dohProviderFlow(context: Context): Flow<String> = read(context, KEY_DOH_PROVIDER, DEFAULT_DOH_PROVIDER)
    suspend fun setDohEnabled(context: Context, enabled: Boolean) =
        writeNetworkMirror(context, dataStore(context).edit { it[KEY_DOH_ENABLED] = enabled })
    suspend fun setDohProvider(context: Context, provider: String?) =
        writeNetworkMirror(context, dataStore(context).edit { it[KEY_DOH_PROVIDER] = provider ?: DEFAULT_DOH_PROVIDER })

    suspend fun saveNetwork(context: Context, dohEnabled: Boolean, dohProvider: String) {
        writeNetworkMirror(context, dataStore(context).edit {
            it[KEY_DOH_ENABLED] = dohEnabled
            it[KEY_DOH_PROVIDER] = dohProvider
        })
    }

    /** Copies the stored DNS settings into the synchronous mirror. */
    suspend fun ensureNetworkSettingsMirror(context: Context) =
        writeNetworkMirror(context, dataStore(context).data.first())

    /** (DoH on, provider) for code that cannot suspend, e.g. while an HTTP client is built. */
    fun networkSettingsNow(context: Context): Pair<Boolean, String> {
        val mirror = networkMirror(context)
        return mirror.getBoolean(KEY_DOH_ENABLED.name, false) to
            (mirror.getString(KEY_DOH_PROVIDER.name, null) ?: DEFAULT_DOH_PROVIDER)
    }

    private fun networkMirror(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences(NETWORK_MIRROR_PREFS, Context.MODE_PRIVATE)

    private fun writeNetworkMirror(context: Context, prefs: Preferences) {
        networkMirror(context).edit()
            .putBoolean(KEY_DOH_ENABLED.name, prefs[KEY_DOH_ENABLED] ?: false)
            .putString(KEY_DOH_PROVIDER.name, prefs[KEY_DOH_PROVIDER] ?: DEFAULT_DOH_PROVIDER)
            .commit()
    }

    // ── TMDB ─────────────────────────────────────────────────────────────────

    fun tmdbApiKeyFlow(context: Context): Flow<String> = read(context, KEY_TMDB_API_KEY, "")
    fun tmdbLangFlow(context: Context): Flow<String> = read(context, KEY_TMDB_LANG, "en-US")
    suspend fun setTmdbApiKey(context: Context, apiKey: String?) = write(context, KEY_TMDB_API_KEY, apiKey.orEmpty())
    suspend fun setTmdbLang(context: Context, lang: String) = write(context, KEY_TMDB_LANG, lang)

    suspend fun saveTmdb(context: Context, apiKey: String, language: String) {
        dataStore(context).edit {
            it[KEY_TMDB_API_KEY] = apiKey
            it[KEY_TMDB_LANG] = language
        }
    }

    // ── Catalog and navigation state ─────────────────────────────────────────

    fun lastSyncMsFlow(context: Context): Flow<Long> = read(context, KEY_LAST_SYNC_MS, 0L)
    suspend fun setLastSyncMs(context: Context, ms: Long) = write(context, KEY_LAST_SYNC_MS, ms)

    fun mediaCategorySetupDoneFlow(context: Context): Flow<Boolean> = read(context, KEY_MEDIA_CATEGORY_SETUP_DONE, false)
    fun lastTvCategoryFlow(context: Context): Flow<String> = read(context, KEY_LAST_TV_CATEGORY, "")
    suspend fun setLastTvCategory(context: Context, categoryId: String) = write(context, KEY_LAST_TV_CATEGORY, categoryId)
    fun lastSeriesCategoryFlow(context: Context): Flow<String> = read(context, KEY_LAST_SERIES_CATEGORY, "")
    suspend fun setLastSeriesCategory(context: Context, categoryId: String) = write(context, KEY_LAST_SERIES_CATEGORY, categoryId)

    /** Category ids (CSV) loaded first on start. */
    fun startupMovieCategoriesFlow(context: Context): Flow<String> = read(context, KEY_STARTUP_MOVIE_CATEGORIES, "")
    fun startupSeriesCategoriesFlow(context: Context): Flow<String> = read(context, KEY_STARTUP_SERIES_CATEGORIES, "")

    /** Visible categories (CSV); blank shows all. */
    fun movieCategoryWhitelistFlow(context: Context): Flow<String> = read(context, KEY_MOVIE_CATEGORY_WHITELIST, "")
    fun seriesCategoryWhitelistFlow(context: Context): Flow<String> = read(context, KEY_SERIES_CATEGORY_WHITELIST, "")
    fun tvCategoryWhitelistFlow(context: Context): Flow<String> = read(context, KEY_TV_CATEGORY_WHITELIST, "")
    suspend fun setMovieCategoryWhitelist(context: Context, csv: String) = write(context, KEY_MOVIE_CATEGORY_WHITELIST, csv)
    suspend fun setSeriesCategoryWhitelist(context: Context, csv: String) = write(context, KEY_SERIES_CATEGORY_WHITELIST, csv)
    suspend fun setTvCategoryWhitelist(context: Context, csv: String) = write(context, KEY_TV_CATEGORY_WHITELIST, csv)

    /** For example, " 12, x,0,12" yields [12]: positive ids, first occurrence kept, in order. */
    fun csvToCategoryIds(csv: String): List<Long> =
        csv.split(',').mapNotNull { it.trim().toLongOrNull() }.filter { it > 0L }.distinct()
}
