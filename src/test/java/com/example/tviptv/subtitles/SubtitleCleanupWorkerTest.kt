/*
 * Runs the periodic subtitle cleanup that SyncScheduler enqueues as subtitle_cleanup, over
 * subtitle folders in both filesDir and cacheDir. The limits are saved first: 30 days and 10 MB.
 * One file is 40 days old and goes by age. The two 6 MB files together hold about 12 MB, so the
 * older one must go, and the newest, left alone at 6 MB, stays.
 */
package com.example.tviptv.subtitles

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.example.tviptv.AppPrefs
import com.example.tviptv.sync.SyncScheduler
import java.io.File
import java.io.RandomAccessFile
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class SubtitleCleanupWorkerTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()

    /**
     * Creates a file of mb megabytes plus 10 bytes and backdates its modified time by daysOld
     * days.
     */
    private fun subtitle(dir: File, name: String, daysOld: Int, mb: Int = 0) = File(dir.apply { mkdirs() }, name).apply {
        RandomAccessFile(this, "rw").use { it.setLength(mb * 1024L * 1024L + 10) }
        setLastModified(System.currentTimeMillis() - daysOld * 86_400_000L)
    }

    @Test fun dailyCleanupDropsOldFilesThenTheLeastRecentUntilUnderTheSize() = runBlocking {
        WorkManagerTestInitHelper.initializeTestWorkManager(ctx, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        AppPrefs.saveSubtitleCache(ctx, maxDays = 30, maxMb = 10)
        val old = subtitle(File(ctx.filesDir, "subtitles"), "old.srt", daysOld = 40)
        val older = subtitle(File(ctx.cacheDir, "subtitles"), "a.srt", daysOld = 2, mb = 6)
        val recent = subtitle(File(ctx.cacheDir, "subtitles_shift"), "b.srt", daysOld = 1, mb = 6)
        SyncScheduler.scheduleSubtitleCleanup(ctx)
        val id = WorkManager.getInstance(ctx).getWorkInfosForUniqueWork("subtitle_cleanup").get().single().id
        // A periodic job runs only after both its constraints and its period delay are marked met.
        WorkManagerTestInitHelper.getTestDriver(ctx)!!.run { setAllConstraintsMet(id); setPeriodDelayMet(id) }
        // Waits up to 200 × 50 ms for both files to be deleted.
        repeat(200) { if (old.exists() || older.exists()) Thread.sleep(50) }
        assertFalse(old.exists() || older.exists())
        assertTrue(recent.exists())
    }
}
