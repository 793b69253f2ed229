/*
 * Drives EpgRefreshScheduler through WorkManager's test driver, with an active Xtream account and
 * all guide URLs pointed at the stubs. It checks that a forced run refreshes every source and that
 * the later catch-up finds nothing to do.
 */
package com.example.tviptv.epg

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.example.tviptv.goOnline
import com.example.tviptv.providers.ProviderAccountsStore
import com.example.tviptv.providers.ProviderType
import com.example.tviptv.stubs.EpgGuideStub
import com.example.tviptv.stubs.XtreamStub
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class EpgRefreshSchedulerTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    private val provider = MockWebServer().apply { dispatcher = XtreamStub(); start() }
    private val guides = MockWebServer().apply { dispatcher = EpgGuideStub(); start() }

    init {
        goOnline(ctx)
        // A synchronous executor runs the work on the calling thread once its constraints are met.
        WorkManagerTestInitHelper.initializeTestWorkManager(ctx, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        EpgSource.entries.forEach { System.setProperty("tviptv.epg.${it.id}.url", guides.url("/epg/${it.id}.xml").toString()) }
        // Saves and activates the account before any test, so the refresh work finds credentials.
        ProviderAccountsStore.saveAndActivate(ctx, ProviderType.XTREAM, "http://127.0.0.1:${provider.port}/", "demo", "demo-pass")
    }

    @After fun stop() {
        provider.shutdown(); guides.shutdown(); resetEpgDatabase(ctx)
    }

    /**
     * Marks the single work under the given unique name as having its constraints met, then polls
     * its state every 50 ms. After 200 tries (about 10 s) without a finished state it fails.
     */
    private fun runUnique(name: String): WorkInfo.State {
        val wm = WorkManager.getInstance(ctx)
        val id = wm.getWorkInfosForUniqueWork(name).get().single().id
        WorkManagerTestInitHelper.getTestDriver(ctx)!!.setAllConstraintsMet(id)
        repeat(200) {
            val state = wm.getWorkInfoById(id).get()!!.state
            if (state.isFinished) return state
            Thread.sleep(50)
        }
        error("work did not finish")
    }

    @Test fun runNowRefreshesEveryGuideThroughWorkManagerAndCatchUpThenWaits() = runBlocking {
        // Enqueues the one-off unique work "epg_refresh_now".
        EpgRefreshScheduler.runNow(ctx, true)
        assertEquals(WorkInfo.State.SUCCEEDED, runUnique("epg_refresh_now"))
        val states = EpgDatabase.get(ctx).sourceStateDao().list()
        // All five sources must end with a success time and no error.
        assertEquals(5, states.count { it.lastSuccessAt > 0L && it.lastError == null })
        // A guide refreshed within the day: Home's catch-up queues nothing.
        EpgRefreshScheduler.catchUpIfNeeded(ctx)
        // Nothing was enqueued under the catch-up name.
        assertTrue(WorkManager.getInstance(ctx).getWorkInfosForUniqueWork("epg_refresh_catch_up").get().isEmpty())
    }
}
