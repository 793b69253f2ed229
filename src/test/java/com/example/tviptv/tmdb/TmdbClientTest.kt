/*
 * Calls TmdbClient.api.discoverMovies against TmdbStub, started before each test, and checks the
 * decoded page: the result titles in order, the year inferred for one result and the page count.
 */
package com.example.tviptv.tmdb

import com.example.tviptv.stubs.TmdbStub
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TmdbClientTest {
    @Before fun startStub() { TmdbStub.start() }

    @Test fun discoverFiltersByGenreAndLanguageOverHttps() = runBlocking {
        val page = TmdbClient.api.discoverMovies(
            apiKey = "k", language = "en-US", page = 1, genreId = 878, withOriginalLanguage = "en",
            primaryReleaseDateGte = "2000-01-01", primaryReleaseDateLte = null, sortBy = "popularity.desc",
        )
        assertEquals(listOf("The Last Orbit", "Dune", "Inception"), page.results.map { it.title })
        // The second result, Dune, gets 2021 from inferredYear.
        assertEquals(2021, page.results[1].inferredYear())
        assertEquals(1, page.totalPages)
    }
}
