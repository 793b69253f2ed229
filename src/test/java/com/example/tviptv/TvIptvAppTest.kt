/*
 * Runs TvIptvApp.onCreate by hand and checks two of its effects: the crash reporter that writes
 * last_crash.txt, and the unique periodic work "daily_refresh".
 */
package com.example.tviptv

import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class TvIptvAppTest {
    private val app = ApplicationProvider.getApplicationContext<TvIptvApp>()

    @Test fun startInstallsTheCrashReporterAndSchedulesThe48HourRefresh() {
        // The test WorkManager must be set up before onCreate enqueues its work, or the enqueue
        // would find no WorkManager.
        WorkManagerTestInitHelper.initializeTestWorkManager(app)
        val outer = Thread.getDefaultUncaughtExceptionHandler()
        // The reporter hands the crash on to the handler it found: a quiet one here, not an exit.
        Thread.setDefaultUncaughtExceptionHandler { _, _ -> }
        try {
            app.onCreate()
            // Calls whatever default handler onCreate installed, that is the crash reporter, with
            // a made-up exception.
            Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), IllegalStateException("boom"))
        } finally {
            // Restores the run-wide handler from PrintUncaughtExceptions so later tests keep it.
            Thread.setDefaultUncaughtExceptionHandler(outer)
        }
        assertTrue(File(app.filesDir, "last_crash.txt").readText().contains("IllegalStateException: boom"))
        val daily = WorkManager.getInstance(app).getWorkInfosForUniqueWork("daily_refresh").get().single()
        assertEquals(WorkInfo.State.ENQUEUED, daily.state)
        // 48 hours is 48 × 3_600_000 = 172_800_000 ms.
        assertEquals(48 * 3_600_000L, daily.periodicityInfo!!.repeatIntervalMillis)
    }
}
