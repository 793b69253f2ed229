/*
 * Checks StalkerRepository against StalkerPortalStub on a MockWebServer. A saved Stalker account
 * supplies the portal URL and MAC. validate opens a session, and StalkerSessionStore keeps its
 * bearer token under the active scope. Catalog, EPG and link calls then read from the portal. Play
 * links are fetched with NetworkModule's playback client, so they must answer 200, not just be
 * well-formed. NetworkModule is reset after each test, before the server stops.
 */
package com.example.tviptv.stalker

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.example.tviptv.goOnline
import com.example.tviptv.net.NetworkModule
import com.example.tviptv.providers.ProviderAccountsStore
import com.example.tviptv.providers.ProviderType
import com.example.tviptv.stubs.StalkerPortalStub
import java.io.IOException
import kotlinx.coroutines.runBlocking
import okhttp3.Request
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** StalkerRepository built as ServiceLocator builds it, against the portal stand-in (DoH off). */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class StalkerRepositoryTest {
    private val ctx = ApplicationProvider.getApplicationContext<Context>()
    private val server = MockWebServer().apply { dispatcher = StalkerPortalStub(); start() }

    init {
        goOnline(ctx)
    }

    @After fun stop() {
        NetworkModule.reset()
        server.shutdown()
    }

    /**
     * Saving also activates the account, so activeScopeNow returns this account's scope, the key
     * both the repository and the session store use; the MAC goes in as username with an empty
     * password.
     */
    private fun repository(mac: String): StalkerRepository {
        val creds = ProviderAccountsStore.saveAndActivate(ctx, ProviderType.STALKER, "http://127.0.0.1:${server.port}/c/", mac, "")
            .account.credentials()
        return StalkerRepository(ctx.applicationContext, creds.baseUrl, creds.username, ProviderAccountsStore.activeScopeNow(ctx))
    }

    private fun fetch(url: String) =
        NetworkModule.playbackOkHttp(ctx).newCall(Request.Builder().url(url).build()).execute().use { it.code }

    @Test fun readsCatalogEpgAndPlayLinksFromThePortal() = runBlocking {
        val repo = repository("00:1A:79:00:00:01")
        assertTrue(repo.validate())
        assertTrue(StalkerSessionStore.load(ctx, ProviderAccountsStore.activeScopeNow(ctx)).bearerToken.isNotBlank())
        assertEquals(listOf("News", "Sports", "Kids"), repo.liveCategories().map { it.categoryName })
        assertEquals(listOf(101L, 102L), repo.liveStreams("1").map { it.streamId })
        // three movies over two portal pages
        assertEquals(listOf(2001L, 2002L, 2101L), repo.vodStreamsAll().map { it.streamId })
        assertEquals(listOf(310L), repo.series("21").map { it.seriesId })
        val seasons = repo.seriesInfo(300).episodes.orEmpty()
        // Episodes are keyed by season number as a string: two in season 1 and one in season 2.
        assertEquals(mapOf("1" to 2, "2" to 1), seasons.mapValues { it.value.size })
        assertEquals(2, repo.shortEpg(101, 2).size)

        assertEquals(200, fetch(repo.liveUrl(101)))
        assertEquals(200, fetch(repo.movieUrl(2002)))
        // The single season-2 episode supplies the stream id; getValue and !! fail the test if it
        // is absent.
        assertEquals(200, fetch(repo.seriesEpisodeUrl(seasons.getValue("2").single().streamId!!)))
    }

    /**
     * An unknown MAC makes validate throw IOException rather than return false.
     */
    @Test(expected = IOException::class)
    fun unknownMacFailsValidation() {
        runBlocking { repository("00:1A:79:99:99:99").validate() }
    }
}
