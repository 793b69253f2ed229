/*
 * Each test asks SyncScheduler to enqueue a worker; run then releases it through the WorkManager
 * test driver and waits for a finished state. Results are checked in CatalogDatabase,
 * SyncProgressStore and AppPrefs. Setup order matters: CloudStub and the network come up, the test
 * WorkManager is installed, and an Xtream account on the XtreamStub server is saved and activated
 * before any worker reads credentials. After each test, ServiceLocator, open databases and network
 * clients are cleared before the server stops.
 */
package com.example.tviptv.sync

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.example.tviptv.AppPrefs
import com.example.tviptv.R
import com.example.tviptv.ServiceLocator
import com.example.tviptv.db.CatalogDatabase
import com.example.tviptv.db.CatalogType
import com.example.tviptv.goOnline
import com.example.tviptv.net.NetworkModule
import com.example.tviptv.providers.ProviderAccountsStore
import com.example.tviptv.providers.ProviderType
import com.example.tviptv.stubs.CloudStub
import com.example.tviptv.stubs.XtreamStub
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The sync workers, enqueued by SyncScheduler and run by WorkManager's test driver against the Xtream and cloud stand-ins. */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class SyncWorkersTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    private val server = MockWebServer().apply { dispatcher = XtreamStub(); start() }
    /**
     * Assigned in init only after the test WorkManager is installed, so getInstance returns that
     * instance.
     */
    private val wm: WorkManager

    init {
        CloudStub.start()
        goOnline(ctx)
        WorkManagerTestInitHelper.initializeTestWorkManager(ctx, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        wm = WorkManager.getInstance(ctx)
        ProviderAccountsStore.saveAndActivate(ctx, ProviderType.XTREAM, "http://127.0.0.1:${server.port}/", "demo", "demo-pass")
    }

    @After fun stop() {
        ServiceLocator.clear()
        CatalogDatabase.closeAll()
        NetworkModule.reset()
        server.shutdown()
    }

    /**
     * Marks all constraints met for the single job under uniqueName and polls up to 600 × 50 ms
     * (30 s). It releases no delays, so it only runs jobs queued without one. It returns whatever
     * finished state is reached, FAILED included, so callers assert SUCCEEDED themselves.
     */
    private fun run(uniqueName: String): WorkInfo.State {
        val id = wm.getWorkInfosForUniqueWork(uniqueName).get().single().id
        WorkManagerTestInitHelper.getTestDriver(ctx)!!.setAllConstraintsMet(id)
        repeat(600) {
            val state = wm.getWorkInfoById(id).get()!!.state
            if (state.isFinished) return state
            Thread.sleep(50)
        }
        error("$uniqueName did not finish")
    }

    private fun db() = CatalogDatabase.get(ctx)
    private fun progress() = SyncProgressStore.read(ctx)

    @Test fun kickIfStaleEnqueuesOnlyWhenStaleAndTheRefreshLoadsCategories() = runBlocking {
        val now = System.currentTimeMillis()
        // 47 hours since the last sync is not stale, so nothing is queued; 48 hours is, so the
        // refresh is queued and run.
        AppPrefs.setLastSyncMs(ctx, now - 47 * 3_600_000L)
        SyncScheduler.kickIfStale(ctx)
        assertTrue(wm.getWorkInfosForUniqueWork("catalog_refresh_if_stale").get().isEmpty())
        AppPrefs.setLastSyncMs(ctx, now - 48 * 3_600_000L)
        SyncScheduler.kickIfStale(ctx)
        assertEquals(WorkInfo.State.SUCCEEDED, run("catalog_refresh_if_stale"))
        // The refresh loads two movie categories and moves lastSyncMs to at least the time this
        // test started.
        assertEquals(2, db().categoryDao().count(CatalogType.MOVIE))
        assertTrue(AppPrefs.lastSyncMsFlow(ctx).first() >= now)
    }

    @Test fun catalogRefreshThenBackfillWalksTheStartupCategories() = runBlocking {
        // The manual refresh ends with a Catalog ready message; ProviderBackfillWorker's job for
        // index 0 is then run separately.
        SyncScheduler.runCatalogRefresh(ctx)
        assertEquals(WorkInfo.State.SUCCEEDED, run("manual_content_refresh"))
        assertTrue(progress().detail.startsWith("Catalog ready"))
        // The catalog scope hands the remaining categories to the backfill.
        assertEquals(WorkInfo.State.SUCCEEDED, run(ProviderBackfillWorker.uniqueName(0)))
        // The repository is fetched with the active account's credentials, which must exist for !!
        // to pass.
        val catalog = ServiceLocator.getCatalogRepository(ctx, AppPrefs.credsFlow(ctx).first()!!)
        assertTrue(catalog.isProviderBackfillComplete())
        // After the backfill, movie categories 10 and 11 and series categories 20 and 21 each hold
        // local rows.
        listOf(10L, 11L).forEach { assertTrue(catalog.categoryLocalCount(CatalogType.MOVIE, it) > 0) }
        listOf(20L, 21L).forEach { assertTrue(catalog.categoryLocalCount(CatalogType.SERIES, it) > 0) }
        assertEquals(1L, progress().done)
    }

    @Test fun bootstrapLoadsAllThreeCategoryLists() = runBlocking {
        SyncScheduler.runProviderBootstrap(ctx)
        assertEquals(WorkInfo.State.SUCCEEDED, run("provider_bootstrap"))
        // Counts follow CatalogType.entries order, and progress reports the three category lists
        // as 3 of 3.
        assertEquals(listOf(3, 2, 2), CatalogType.entries.map { db().categoryDao().count(it) })
        assertEquals(3L to 3L, progress().done to progress().total)
        assertTrue(AppPrefs.lastSyncMsFlow(ctx).first() > 0L)
    }

    @Test fun startupCategoryWarmupLoadsEachSelectedCategory() = runBlocking {
        // Only movie category 10 is selected, so run finds exactly one per-category job under that
        // category's unique name.
        AppPrefs.dataStore(ctx).edit { it[stringPreferencesKey("startup_movie_categories")] = "10" }
        SyncScheduler.runStartupCategoryWarmup(ctx)
        assertEquals(WorkInfo.State.SUCCEEDED, run(ProviderCategoryWorker.uniqueName(CatalogType.MOVIE, 10)))
        assertEquals(2, db().movieDao().countByCategory(10))
        assertEquals("Movies: 2 items loaded", progress().detail)
    }

    @Test fun postDefaultWarmupLoadsStartupCategoriesAndCloudRails() = runBlocking {
        AppPrefs.dataStore(ctx).edit { it[stringPreferencesKey("startup_movie_categories")] = "11" }
        // Category 11 is selected; the warmup fills it and the cloud catalog titles, and its
        // progress ends with the runtime_default_categories_ready text.
        SyncScheduler.runPostDefaultCatalogWarmup(ctx, includeRest = false)
        assertEquals(WorkInfo.State.SUCCEEDED, run("startup_catalog_warmup"))
        assertTrue(db().movieDao().countByCategory(11) > 0)
        assertTrue(db().cloudCatalogTitleDao().countAll() > 0)
        assertEquals(ctx.getString(R.string.runtime_default_categories_ready), progress().detail)
    }

    @Test fun metadataWarmupPreloadsTheCloudCatalog() = runBlocking {
        SyncScheduler.runMetadataWarmup(ctx)
        assertEquals(WorkInfo.State.SUCCEEDED, run("metadata_warmup"))
        assertTrue(db().cloudCatalogTitleDao().countAll() > 0)
    }
}
