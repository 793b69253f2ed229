package com.example.tviptv.subtitles

import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import com.example.tviptv.goOnline
import com.example.tviptv.stubs.CloudStub
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SubtitleManagerTest {
    private val ctx = ApplicationProvider.getApplicationContext<android.content.Context>()

    @Before fun startStub() { CloudStub.start(); goOnline(ctx) }

    @Test fun searchRanksPreferredLanguageAndDownloadsTheFile() = runBlocking {
        val manager = SubtitleManager(ctx)
        val found = manager.search("Inception", "eng, hr", "movie", 2010)
        assertEquals(listOf("en", "hr"), found.map { it.language })
        assertEquals("Inception (2010) EN", found.first().title)

        val local = manager.downloadLink(found.first())!!
        val file = File(Uri.parse(local).path!!)
        assertEquals("inception-en_en.srt", file.name)
        assertTrue(file.readText().contains("-->"))
    }
}
