/*
 * Each test saves and activates an Xtream account pointing at a local MockWebServer whose
 * dispatcher is XtreamStub, reads the credentials back from the account, and builds the client
 * through NetworkModule's provider OkHttp client. The repository then runs its catalog, EPG and
 * play-URL calls against that server. After each test, NetworkModule.reset() runs and the server
 * is shut down.
 */
package com.example.tviptv.xtream

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.example.tviptv.goOnline
import com.example.tviptv.net.NetworkModule
import com.example.tviptv.providers.ProviderAccountsStore
import com.example.tviptv.providers.ProviderType
import com.example.tviptv.stubs.XtreamStub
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

/** XtreamRepository built as ServiceLocator builds it, against the Xtream stand-in (DoH off). */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class XtreamRepositoryTest {
    private val ctx = ApplicationProvider.getApplicationContext<Context>()
    /**
     * JUnit creates a new instance for each test method, so every test gets its own server on a
     * free port.
     */
    private val server = MockWebServer().apply { dispatcher = XtreamStub(); start() }

    init {
        goOnline(ctx)
    }

    @After fun stop() {
        NetworkModule.reset()
        server.shutdown()
    }

    private fun repository(password: String): XtreamRepository {
        // The base URL carries this run's port, so the saved account points at this server;
        // credentials() supplies what the repository and the play URLs use.
        val creds = ProviderAccountsStore.saveAndActivate(ctx, ProviderType.XTREAM, "http://127.0.0.1:${server.port}", "demo", password)
            .account.credentials()
        val api = XtreamClient.create(creds.baseUrl, NetworkModule.providerOkHttp(ctx, creds.baseUrl))
        return XtreamRepository(api, creds.username, creds.password, creds.baseUrl)
    }

    @Test fun readsCatalogEpgAndPlayUrlsFromTheProvider() = runBlocking {
        val repo = repository("demo-pass")
        val base = "http://127.0.0.1:${server.port}/"
        assertTrue(repo.validate())
        assertEquals(listOf("News", "Sports", "Kids"), repo.liveCategories().map { it.categoryName })
        assertEquals(listOf(101L, 102L), repo.liveStreams("1").map { it.streamId })
        // Only the mkv entries of category 10 are compared, so other containers in that category
        // do not affect the check.
        assertEquals(listOf(2002L), repo.vodStreams("10").filter { it.containerExtension == "mkv" }.map { it.streamId })
        assertEquals(listOf(300L), repo.series("20").map { it.seriesId })
        // Episodes are grouped by season number as a string key, and episodes may be null, hence
        // the safe calls.
        assertEquals(listOf(4001L, 4002L), repo.seriesInfo(300).episodes?.get("1")?.map { it.streamId })
        // Base64 titles come back as text.
        val epg = repo.shortEpg(101, 2)
        // Two listings are requested and exactly two come back, each title decoded to one of the
        // known texts.
        assertEquals(2, epg.size)
        assertTrue(epg.all { it.title in setOf("Weather & Traffic", "Business Hour", "Evening Report") })

        // Play URLs take the form base/type/username/password/id.ext: live ends in .m3u8, and
        // these movie and episode ids end in .mkv.
        assertEquals("${base}live/demo/demo-pass/101.m3u8", repo.liveUrl(101))
        assertEquals("${base}series/demo/demo-pass/4003.mkv", repo.seriesEpisodeUrl(4003))
        val movieUrl = repo.movieUrl(2002)
        assertEquals("${base}movie/demo/demo-pass/2002.mkv", movieUrl)
        // The movie URL is fetched with the playback client, and the server must answer it with
        // 200.
        NetworkModule.playbackOkHttp(ctx).newCall(Request.Builder().url(movieUrl).build()).execute()
            .use { assertEquals(200, it.code) }
    }

    /**
     * With a wrong password, validate throws Retrofit's HttpException instead of returning false,
     * and runBlocking passes that exception on to JUnit's expected check.
     */
    @Test(expected = retrofit2.HttpException::class)
    fun wrongPasswordFailsValidation() {
        runBlocking { repository("wrong").validate() }
    }
}
