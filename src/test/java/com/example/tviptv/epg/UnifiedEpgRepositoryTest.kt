/*
 * Checks UnifiedEpgRepository as ServiceLocator builds it for the active account. Listings come
 * from the provider's short EPG first, then from an automatic name match in an outside guide, and
 * are then overridden by a manual MojTV mapping or by disabling. ServiceLocator and the EPG
 * database are cleared after each test.
 */
package com.example.tviptv.epg

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.example.tviptv.AppPrefs
import com.example.tviptv.ServiceLocator
import com.example.tviptv.goOnline
import com.example.tviptv.providers.ProviderAccountsStore
import com.example.tviptv.providers.ProviderType
import com.example.tviptv.stubs.EpgGuideStub
import com.example.tviptv.stubs.StubData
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

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class UnifiedEpgRepositoryTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    private val provider = MockWebServer().apply { dispatcher = XtreamStub(); start() }
    private val guides = MockWebServer().apply { dispatcher = EpgGuideStub(); start() }

    init {
        goOnline(ctx)
        EpgSource.entries.forEach { System.setProperty("tviptv.epg.${it.id}.url", guides.url("/epg/${it.id}.xml").toString()) }
        ProviderAccountsStore.saveAndActivate(ctx, ProviderType.XTREAM, "http://127.0.0.1:${provider.port}/", "demo", "demo-pass")
    }

    @After fun stop() {
        // ServiceLocator is cleared before the database is reset, so no cached repository keeps
        // the closed database.
        provider.shutdown(); guides.shutdown(); ServiceLocator.clear(); resetEpgDatabase(ctx)
    }

    @Test fun listingsTakeShortEpgThenAutomaticMatchAndFollowManualOrDisabledMappings() = runBlocking {
        // The credentials come from the account saved in init.
        val repo = ServiceLocator.getUnifiedEpgRepository(ctx, AppPrefs.credsFlow(ctx).first()!!)
        // In seconds, the unit of StubData's stopSec.
        val now = System.currentTimeMillis() / 1000L
        // The provider's short EPG comes first.
        val news = StubData.schedule(StubData.channel(101)!!).filter { it.stopSec > now }.map { it.title }
        assertEquals(news, repo.listings(101, "Stub News 24").map { it.title })

        // No short EPG and no provider guide channel of a close name: the outside guide's channel of
        // the same name, remembered; a name that matches nothing has no guide.
        repo.refreshAll(force = true)
        assertEquals(listOf("Cartoon Breakfast", "Animal Friends", "Story Time"), repo.listings(301, "Stub Kids").map { it.title })
        // The automatic match is stored as a mapping in mode "AUTO".
        assertEquals("StubKids.eu", repo.currentMapping(301)?.takeIf { it.mode == "AUTO" }?.channelId)
        assertEquals(emptyList<Any>(), repo.listings(302, "Quiz Night"))

        // A manual MojTV mapping fetches that channel and replaces what the EPG dialog shows.
        val pick = repo.suggestions(EpgSource.MOJTV, "Stub News 24").first()
        repo.saveManualMapping(101, "Stub News 24", pick)
        assertEquals(listOf("MojTV Morning", "MojTV Noon"), repo.listings(101, "Stub News 24").map { it.title })
        // The summary counts five healthy sources, one manual mapping and one automatic mapping.
        assertTrue(repo.statusSummary().contains("Sources OK: 5 • Manual: 1 • Auto: 1"))

        repo.setDisabled(101, "Stub News 24")
        // A disabled channel shows no listings at all.
        assertEquals(emptyList<Any>(), repo.listings(101, "Stub News 24"))
    }
}
