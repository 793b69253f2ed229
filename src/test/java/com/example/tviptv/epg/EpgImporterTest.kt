/*
 * Runs EpgImporter against two MockWebServers: one serves the Xtream provider's own guide and the
 * other serves the outside guides. Each EpgSource's URL is redirected through the
 * "tviptv.epg.<id>.url" system property. Listings are read straight from the EPG database's DAOs.
 * The database is reset after each test, so no guide data carries over.
 */
package com.example.tviptv.epg

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.example.tviptv.goOnline
import com.example.tviptv.prefs.XtreamCreds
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
class EpgImporterTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    private val provider = MockWebServer().apply { dispatcher = XtreamStub(); start() }
    /**
     * A separate server for the outside guides, so their requests never reach the provider stub.
     */
    private val guides = MockWebServer().apply { dispatcher = EpgGuideStub(); start() }
    private val creds = XtreamCreds("http://127.0.0.1:${provider.port}/", "demo", "demo-pass")
    private val db = EpgDatabase.get(ctx)
    /**
     * Fixed once per test instance, so every listing window below uses the same time.
     */
    private val now = System.currentTimeMillis()

    init {
        goOnline(ctx)
        // Routes every source's download to the guide stub's /epg/<id>.xml.
        EpgSource.entries.forEach { System.setProperty("tviptv.epg.${it.id}.url", guides.url("/epg/${it.id}.xml").toString()) }
    }

    @After fun stop() {
        provider.shutdown(); guides.shutdown(); resetEpgDatabase(ctx)
    }

    /**
     * The window runs from two hours before now to one day after it, with at most 50 programmes.
     */
    private suspend fun titles(sourceId: String, channelId: String) =
        db.programDao().listings(sourceId, channelId, now - 7_200_000L, now + 86_400_000L, 50).map { it.title }

    @Test fun refreshAllImportsProviderXmltvThenOutsideGuides() = runBlocking {
        val report = EpgImporter(ctx).refreshAll(creds, force = true)
        assertEquals(emptyMap<String, String>(), report.errors)
        val providerSource = EpgImporter.providerSourceId(EpgImporter.providerKey(creds))
        // The provider's guide is refreshed first, then the four outside guides in EpgSource
        // order.
        assertEquals(listOf(providerSource, "epgshare", "globetv", "tvprofil", "mojtv"), report.refreshed)
        assertEquals(listOf("Morning Headlines", "Weather & Traffic", "Business Hour", "Evening Report"), titles(providerSource, "stubnews24.stub"))
        assertEquals(listOf("Cartoon Breakfast", "Animal Friends", "Story Time"), titles("epgshare", "StubKids.eu"))
        // Guide channels are stored with their normalized names for search.
        assertEquals(listOf("StubKids.eu"), db.channelDao().search("epgshare", "stub kids", 10).map { it.channelId })
        // MojTV lists channels only; one channel's programmes come on demand.
        assertTrue(titles("mojtv", "7001").isEmpty())
        EpgImporter(ctx).refreshMojTvChannel("7001", "Stub News 24")
        assertEquals(listOf("MojTV Morning", "MojTV Noon"), titles("mojtv", "7001"))
        // A second normal run finds every source fresh and skips it.
        assertEquals(5, EpgImporter(ctx).refreshAll(creds, force = false).skipped.size)
    }

    @Test fun failedDownloadKeepsTheOldGuideAndRecordsTheError() = runBlocking {
        // The first refresh succeeds and stores three programmes for StubKids.eu.
        EpgImporter(ctx).refreshSource(EpgSource.EPG_SHARE, creds, true)
        // Points the same source at a path the stub does not serve, so the next refresh gets a
        // 404.
        System.setProperty("tviptv.epg.epgshare.url", guides.url("/epg/missing.xml").toString())
        val report = EpgImporter(ctx).refreshSource(EpgSource.EPG_SHARE, creds, true)
        assertEquals("HTTP 404", report.errors["epgshare"])
        // The failed refresh leaves the three stored programmes in place.
        assertEquals(3, titles("epgshare", "StubKids.eu").size)
        val state = db.sourceStateDao().get("epgshare")!!
        assertEquals("HTTP 404", state.lastError)
        // The earlier success time is kept: it is positive and no later than the failed attempt.
        assertTrue(state.lastSuccessAt in 1 until state.lastAttemptAt + 1)
    }
}
