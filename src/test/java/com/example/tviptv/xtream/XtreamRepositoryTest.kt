package com.example.tviptv.xtream

import com.example.tviptv.stubs.XtreamStub
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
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
class XtreamRepositoryTest {
    private val server = MockWebServer().apply { dispatcher = XtreamStub(); start() }
    private val baseUrl = "http://127.0.0.1:${server.port}/"
    private val client = OkHttpClient()

    @After fun stop() = server.shutdown()

    private fun repository(password: String) = XtreamRepository(XtreamClient.create(baseUrl, client), "demo", password, baseUrl)

    @Test fun readsCatalogEpgAndPlayUrlsFromTheProvider() = runBlocking {
        val repo = repository("demo-pass")
        assertTrue(repo.validate())
        assertEquals(listOf("News", "Sports", "Kids"), repo.liveCategories().map { it.categoryName })
        assertEquals(listOf(101L, 102L), repo.liveStreams("1").map { it.streamId })
        assertEquals(listOf(2002L), repo.vodStreams("10").filter { it.containerExtension == "mkv" }.map { it.streamId })
        assertEquals(listOf(300L), repo.series("20").map { it.seriesId })
        val episodes = repo.seriesInfo(300).episodes.orEmpty()
        assertEquals(listOf(4001L, 4002L), episodes["1"]?.map { it.streamId })
        // Base64 titles come back as text.
        val epg = repo.shortEpg(101, 2)
        assertEquals(2, epg.size)
        assertTrue(epg.all { it.title in setOf("Weather & Traffic", "Business Hour", "Evening Report") })

        assertEquals("${baseUrl}live/demo/demo-pass/101.m3u8", repo.liveUrl(101))
        assertEquals("${baseUrl}series/demo/demo-pass/4003.mkv", repo.seriesEpisodeUrl(4003))
        val movieUrl = repo.movieUrl(2002)
        assertEquals("${baseUrl}movie/demo/demo-pass/2002.mkv", movieUrl)
        client.newCall(Request.Builder().url(movieUrl).build()).execute().use { assertEquals(200, it.code) }
    }

    @Test(expected = retrofit2.HttpException::class)
    fun wrongPasswordFailsValidation() {
        runBlocking { repository("wrong").validate() }
    }
}
