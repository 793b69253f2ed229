/*
 * Exercises LibraryStore against the app's preferences DataStore under Robolectric. Entries are
 * written through the store's suspend functions and read back either as raw JSON under
 * library_continue_json or through the favourites and recents flows. runBlocking makes each store
 * call complete before the next assertion reads the stored state.
 */
package com.example.tviptv.library

import android.content.Context
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.test.core.app.ApplicationProvider
import com.example.tviptv.AppPrefs
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LibraryStoreTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    private val movie = LibraryItem("MOVIE:7", ContentType.MOVIE, 7, "Heat", "http://img/7.jpg")
    private val series = LibraryItem("SERIES:9", ContentType.SERIES, 9, "Dark")

    /**
     * Returns the stored continue list as plain text so assertions can search it for positions and
     * titles; when the key is missing, every contains check fails.
     */
    private suspend fun continueJson() =
        AppPrefs.dataStore(ctx).data.first()[stringPreferencesKey("library_continue_json")].orEmpty()

    @Test
    fun continueWatchingKeepsPositionUntilFinished() = runBlocking {
        LibraryStore.updateContinueItem(ctx, ContinueEntry("MOVIE:7", 600_000, 6_000_000), movie)
        // A later position-only save keeps the item remembered with the first one.
        LibraryStore.updateContinue(ctx, ContinueEntry("MOVIE:7", 1_200_000, 6_000_000))
        val saved = continueJson()
        assertTrue(saved.contains("1200000") && saved.contains("Heat"))
        // The trailing comma matches the old position as a whole JSON value, because 600000 alone
        // also occurs inside 6000000.
        assertFalse(saved.contains("600000,"))

        // 90 % of the film counts as finished: the entry leaves the list.
        LibraryStore.updateContinue(ctx, ContinueEntry("MOVIE:7", 5_400_000, 6_000_000))
        // 5_400_000 of 6_000_000 is exactly 0.9, so an entry at the threshold already counts as
        // finished.
        assertFalse(continueJson().contains("MOVIE:7"))
    }

    @Test
    fun favouritesToggleAndRecentsMoveToFront() = runBlocking {
        LibraryStore.toggleFavorite(ctx, movie)
        LibraryStore.toggleFavorite(ctx, series)
        // The most recently toggled favourite comes first, so series leads.
        assertEquals(listOf("SERIES:9", "MOVIE:7"), LibraryStore.favoritesFlow(ctx).first().map { it.key })
        // Toggling matches on the key alone, so a copy with another title still removes the movie.
        LibraryStore.toggleFavorite(ctx, movie.copy(title = "renamed elsewhere"))
        assertEquals(listOf(series), LibraryStore.favoritesFlow(ctx).first())

        LibraryStore.addRecent(ctx, movie)
        LibraryStore.addRecent(ctx, series)
        LibraryStore.addRecent(ctx, movie)
        // Re-adding movie moves it to the front instead of duplicating it, so two entries remain.
        assertEquals(listOf(movie, series), LibraryStore.recentFlow(ctx).first())
    }
}
