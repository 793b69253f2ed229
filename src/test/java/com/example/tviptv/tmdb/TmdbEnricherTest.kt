/*
 * Checks TmdbEnricher against CloudStub and TmdbStub. startStubs brings both up and calls goOnline
 * before each test. The test then builds an enricher on TmdbClient.api and asserts two results: a
 * series looked up by title and year returns the id and rating those stubs give, and a movie with
 * no match returns null.
 */
package com.example.tviptv.tmdb

import androidx.test.core.app.ApplicationProvider
import com.example.tviptv.goOnline
import com.example.tviptv.stubs.CloudStub
import com.example.tviptv.stubs.TmdbStub
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class TmdbEnricherTest {
    /**
     * Runs before each test, so both stubs are up and the context is online before any enricher
     * call.
     */
    @Before fun startStubs() {
        CloudStub.start()
        TmdbStub.start()
        goOnline(ApplicationProvider.getApplicationContext())
    }

    @Test fun resolvesAKnownTitleThroughTheCloudAndMissesAnUnknownOne() = runBlocking {
        val enricher = TmdbEnricher(ApplicationProvider.getApplicationContext(), TmdbClient.api, "key")
        val meta = enricher.enrichSeries("Game of Thrones", 2011)
        assertEquals(1399, meta?.tmdbId)
        assertEquals(8.4, meta?.rating)
        assertNull(enricher.enrichMovie("A Film Nobody Made", 2003))
    }
}
