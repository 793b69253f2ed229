/*
 * Application class that supplies WorkManager's configuration and, at each process start, installs
 * CrashReporter and CoilProvider before scheduling the periodic catalog refresh.
 */
package com.example.tviptv

import android.app.Application
import androidx.work.Configuration
import com.example.tviptv.cache.CoilProvider
import com.example.tviptv.sync.SyncScheduler

/**
 * The application (manifest android:name). WorkManager starts on demand from this
 * Configuration.Provider, since no startup initializer runs.
 */
class TvIptvApp : Application(), Configuration.Provider {

    /**
     * Built afresh on every read, with the builder's defaults.
     */
    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().build()

    override fun onCreate() {
        super.onCreate()
        CrashReporter.install(this)
        CoilProvider.install(this)
        // UPDATE keeps the running 48-hour schedule, so this is called on every launch.
        SyncScheduler.schedulePeriodicCatalogRefresh(this)
    }
}
