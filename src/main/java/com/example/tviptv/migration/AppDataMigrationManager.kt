/*
 * Brings stored app data up to the current migration level, with a mutex making concurrent calls
 * run one after another. A SharedPreferences marker records the level already reached: a newer
 * level throws, an equal level returns, and an older level runs the steps before the marker is
 * written.
 */
package com.example.tviptv.migration

import android.content.Context
import android.util.Log
import com.example.tviptv.AppPrefs
import com.example.tviptv.epg.EpgReminderScheduler
import com.example.tviptv.live.DvrScheduler
import com.example.tviptv.net.NetworkModule
import com.example.tviptv.profiles.ProfilesStore
import com.example.tviptv.providers.ProviderAccountsStore
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

object AppDataMigrationManager {
    private const val PREFS = "delta_app_data_migrations"
    private const val KEY_COMPLETED_VERSION = "completed_version_code"
    private const val KEY_COMPLETED_VERSION_NAME = "completed_version_name"
    private const val TAG = "AppDataMigration"
    /**
     * Raising this value makes every install whose marker is below it run the body again, but only
     * markers under 53 run the steps.
     */
    const val LATEST_APP_DATA_MIGRATION_VERSION = 54
    private val mutex = Mutex()

    suspend fun runRequiredMigrations(context: Context): Unit = mutex.withLock {
        val appContext = context.applicationContext
        val prefs = appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val completed = prefs.getInt(KEY_COMPLETED_VERSION, 0)
        // A marker above this build's level, such as 55 against 54, throws instead of touching
        // data written by a newer build.
        if (completed > LATEST_APP_DATA_MIGRATION_VERSION) error("Data was opened by newer Delta versionCode $completed; downgrade to $LATEST_APP_DATA_MIGRATION_VERSION is unsafe")
        if (completed >= LATEST_APP_DATA_MIGRATION_VERSION) return
        // Data from before version 53 needs the full migration pass; 53 only needs the marker updated.
        if (completed < 53) {
            AppPrefs.migrateCredentialsToVault(appContext)
            AppPrefs.migrateSubtitleFontDefaultToSeven(appContext)
            AppPrefs.ensureNetworkSettingsMirror(appContext)
            NetworkModule.reset()
            ProviderAccountsStore.ensureMigrated(appContext)
            ProfilesStore.ensureDefault(appContext)
            // Reschedule failures are only logged, so they never stop the marker from being
            // written.
            runCatching { EpgReminderScheduler.rescheduleFuture(appContext) }.onFailure { Log.w(TAG, "EPG reminder reschedule failed after update", it) }
            runCatching { DvrScheduler.reschedulePending(appContext) }.onFailure { Log.w(TAG, "DVR reschedule failed after update", it) }
        }
        // commit() writes at once and reports success, and it runs only after every step above has
        // returned.
        val committed = prefs.edit().putInt(KEY_COMPLETED_VERSION, LATEST_APP_DATA_MIGRATION_VERSION).putString(KEY_COMPLETED_VERSION_NAME, "3.4.8").commit()
        // Throwing keeps the old marker, so the next call runs the migration again.
        if (!committed) error("Could not persist completed application-data migration state")
    }
}
