/*
 * Tests SubtitleManager.search and downloadLink against CloudStub, which is started before each
 * test together with goOnline. The language list is given comma-separated in mixed case and
 * spacing, and results return as en and hr in the listed order.
 */
package com.example.tviptv.subtitles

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
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class SubtitleManagerTest {
    private val manager = SubtitleManager(ApplicationProvider.getApplicationContext())

    @Before fun startStub() {
        CloudStub.start()
        goOnline(ApplicationProvider.getApplicationContext())
    }

    @Test fun findsAndDownloadsASubtitleForATitle() = runBlocking {
        // The year is one off, so the first attempt finds nothing and the search retries without it.
        val found = manager.search("Inception", "eng, HR", "movie", 2014)
        assertEquals(listOf("en", "hr"), found.map { it.language })
        // downloadLink returns a local file path, or null; the first result's file must contain
        // the subtitle text.
        val path = manager.downloadLink(found[0])!!
        assertTrue(File(path).readText().contains("A dream within a dream."))
    }

    @Test fun anUnknownTitleFindsNothing() = runBlocking {
        assertTrue(manager.search("A Film Nobody Made", "hr", "movie", 2003).isEmpty())
    }
}
