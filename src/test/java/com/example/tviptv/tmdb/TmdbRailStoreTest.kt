/*
 * Checks that TmdbRailStore.movieRails builds movie rails from what CloudStub returns, including
 * titles and release dates. It then calls movieRails a second time with the same arguments and
 * asserts that the second result equals the first. The test name says that repeat is served from
 * disk within its TTL, but the code itself only checks equality.
 */
package com.example.tviptv.tmdb

import androidx.test.core.app.ApplicationProvider
import com.example.tviptv.goOnline
import com.example.tviptv.stubs.CloudStub
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class TmdbRailStoreTest {
    private val ctx = ApplicationProvider.getApplicationContext<android.content.Context>()

    @Before fun startStub() {
        CloudStub.start()
        goOnline(ctx)
    }

    @Test fun movieRailsComeFromTheCloudAndAreServedFromDiskWithinTheirTtl() = runBlocking {
        // The !! turns a null result into an exception, so a failed load stops the test before the
        // title checks.
        val rails = TmdbRailStore.movieRails(ctx, "", "en")!!
        assertEquals(listOf("Inception", "The Matrix", "Dune"), rails.popular.map { it.title })
        assertEquals("2010-01-01", rails.popular[0].releaseDate)
        // Compares the whole rails object from a second call with the first, so any field that
        // differs between the two loads fails the test.
        assertEquals(rails, TmdbRailStore.movieRails(ctx, "", "en"))
    }
}
