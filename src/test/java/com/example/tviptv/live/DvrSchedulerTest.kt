/*
 * Drives DvrScheduler end to end. The constructor installs WorkManager's test instance with a
 * synchronous executor and activates an Xtream account whose base URL points at the XtreamStub
 * MockWebServer. Each recording is queued as unique work named dvr_ plus its id and waits on an
 * initial delay until the test driver releases it. Outcomes are read from DvrScheduler.list, not
 * from WorkManager. The second test cancels all queued work and checks that reschedulePending
 * restores only recordings whose end is still ahead.
 */
package com.example.tviptv.live

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.example.tviptv.providers.ProviderAccountsStore
import com.example.tviptv.providers.ProviderType
import com.example.tviptv.stubs.StubData
import com.example.tviptv.stubs.XtreamStub
import java.io.File
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class DvrSchedulerTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    private val provider = MockWebServer().apply { dispatcher = XtreamStub(); start() }
    private val base = "http://127.0.0.1:${provider.port}/"

    init {
        // Installed before the account is saved and before any schedule call, so every enqueue
        // lands in this test instance and runs on the calling thread.
        WorkManagerTestInitHelper.initializeTestWorkManager(ctx, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        // The base URL carries the server's random port, so the account and the stream URLs below
        // agree.
        ProviderAccountsStore.saveAndActivate(ctx, ProviderType.XTREAM, base, "demo", "demo-pass")
    }

    @After fun stop() = provider.shutdown()

    /**
     * Releases the recording's initial delay, then polls up to 200 times at 50 ms (about 10 s) for
     * a finished state. It returns the status the scheduler stored, not the WorkInfo state.
     * single() fails unless exactly one job exists under the recording's name.
     */
    private fun finish(recording: DvrRecording): String {
        val wm = WorkManager.getInstance(ctx)
        val id = wm.getWorkInfosForUniqueWork("dvr_${recording.id}").get().single().id
        WorkManagerTestInitHelper.getTestDriver(ctx)!!.setInitialDelayMet(id)
        repeat(200) {
            if (wm.getWorkInfoById(id).get()!!.state.isFinished) return DvrScheduler.list(ctx).single { it.id == recording.id }.status
            Thread.sleep(50)
        }
        error("recording did not finish")
    }

    @Test fun scheduledRecordingWritesTheLiveStreamToAFile() {
        val now = System.currentTimeMillis()
        // The start is a minute ahead, so the job waits until finish releases it; the written file
        // must equal sample.ts byte for byte.
        val ts = DvrScheduler.schedule(ctx, 101, "Stub News 24", "Business Hour", now + 60_000L, now + 120_000L, "${base}live/demo/demo-pass/101.ts")
        assertEquals(DvrScheduler.STATUS_DONE, finish(ts))
        assertArrayEquals(StubData.media("sample.ts"), File(ts.filePath).readBytes())
        // An HLS playlist is followed segment by segment until its end.
        val hls = DvrScheduler.schedule(ctx, 102, "Stub World", "World Desk", now + 60_000L, now + 120_000L, "${base}live/demo/demo-pass/102.m3u8")
        assertEquals(DvrScheduler.STATUS_DONE, finish(hls))
        assertArrayEquals(StubData.media("sample.ts"), File(hls.filePath).readBytes())
    }

    // Its end passed while it waited for its start (as across an app update).
    @Test fun reschedulePendingMarksEndedRecordingsFailedAndQueuesTheRest() {
        val now = System.currentTimeMillis()
        // The end, now - 1, is already past while the start is still a minute away.
        val ended = DvrScheduler.schedule(ctx, 101, "Stub News 24", "Morning Headlines", now + 60_000L, now - 1L, "${base}live/demo/demo-pass/101.ts")
        val later = DvrScheduler.schedule(ctx, 201, "Stub Sport", "Match Day Live", now + 3_600_000L, now + 7_200_000L, "${base}live/demo/demo-pass/201.ts")
        // Cancelling empties the queue while both stored recordings stay pending, so
        // reschedulePending must rebuild jobs from the stored list alone.
        WorkManager.getInstance(ctx).cancelAllWork()
        DvrScheduler.reschedulePending(ctx)
        // Statuses follow scheduling order: the ended recording first, the later one second.
        assertEquals(listOf(DvrScheduler.STATUS_FAILED, DvrScheduler.STATUS_PENDING), DvrScheduler.list(ctx).map { it.status })
        // Cancelled jobs count as finished, so only work queued by reschedulePending is counted:
        // one job for the later recording and none for the ended one.
        assertEquals(1, WorkManager.getInstance(ctx).getWorkInfosForUniqueWork("dvr_${later.id}").get().count { !it.state.isFinished })
        assertEquals(0, WorkManager.getInstance(ctx).getWorkInfosForUniqueWork("dvr_${ended.id}").get().count { !it.state.isFinished })
    }
}
