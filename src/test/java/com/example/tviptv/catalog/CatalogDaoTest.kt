/*
 * Tests CatalogDatabase's movie DAO directly: full-text search, category paging with sorts and a
 * year filter, and opening over a catalog.db left with schema version 10. Pages are read by
 * calling a PagingSource's load once, with no pager or differ involved.
 */
package com.example.tviptv.catalog

import android.content.Context
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.example.tviptv.db.CatalogDatabase
import com.example.tviptv.db.MovieEntity
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The DAO rules the repository rests on, on an in-memory catalog database. */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class CatalogDaoTest {
    /**
     * Main-thread queries are allowed because the tests call the DAO from runBlocking on the test
     * thread.
     */
    private val db = Room.inMemoryDatabaseBuilder(ApplicationProvider.getApplicationContext<Context>(), CatalogDatabase::class.java)
        .allowMainThreadQueries().build()
    private val movies = db.movieDao()

    @After fun close() = db.close()

    /**
     * The fourth argument is the raw title with the year, "Name (year)", and the fifth is the
     * lowercased name. The search tests depend on both.
     */
    private fun movie(id: Long, cat: Long, name: String, year: Int, added: Long) =
        MovieEntity(id, cat, name, "$name ($year)", name.lowercase(), null, null, added, "mp4", year, null, 0L)

    /**
     * Loads one refresh page of up to 50 rows from a null key. An Error result would fail the cast
     * instead of returning an empty list.
     */
    private suspend fun titles(source: androidx.paging.PagingSource<Int, MovieEntity>) =
        (source.load(androidx.paging.PagingSource.LoadParams.Refresh(null, 50, false)) as androidx.paging.PagingSource.LoadResult.Page)
            .data.map { it.name }

    @Test fun ftsFindsTitlesByPartOfAWordAndTheYearAndFollowsEdits() = runBlocking {
        movies.upsertAll(listOf(movie(1, 10, "Night Runner", 2010, 1), movie(2, 10, "The Lost Umbrella", 2015, 2)))
        // "umbr" matches "Umbrella" as a word prefix.
        assertEquals(listOf("The Lost Umbrella"), titles(movies.searchPaging(FtsQueryBuilder.build("umbr"))))
        // The raw provider title carries the year, so "Runner 2010" matches.
        assertEquals(listOf("Night Runner"), titles(movies.searchPaging(FtsQueryBuilder.build("Runner 2010"))))
        // 2015 belongs to the other title, so every term of the query must match the same row.
        assertEquals(emptyList<String>(), titles(movies.searchPaging(FtsQueryBuilder.build("Runner 2015"))))
        movies.clearCategory(10)
        // Clearing the category also removes its rows from the search index.
        assertEquals(emptyList<String>(), titles(movies.searchPaging(FtsQueryBuilder.build("umbr"))))
    }

    @Test fun categoryPagingFiltersByYearAndSorts() = runBlocking {
        movies.upsertAll(listOf(
            movie(1, 10, "Bravo", 2001, 300), movie(2, 10, "Alpha", 2020, 100),
            movie(3, 10, "Charlie", 2012, 200), movie(4, 11, "Delta", 2015, 400)
        ))
        assertEquals(listOf("Alpha", "Bravo", "Charlie"), titles(movies.pagingByCategoryAz(10)))
        // The added values 300, 200 and 100 put Bravo, Charlie and Alpha in that order. Delta is
        // in category 11 and never appears.
        assertEquals(listOf("Bravo", "Charlie", "Alpha"), titles(movies.pagingByCategoryRecent(10)))
        // The 2010–2030 range drops Bravo (2001). By year descending this leaves Alpha (2020) and
        // then Charlie (2012).
        assertEquals(listOf("Alpha", "Charlie"), titles(movies.pagingByCategoryYearDescFiltered(10, 2010, 2030)))
    }

    @Test fun aCatalogLeftAtVersion10ByAnEarlierAppOpensRebuilt() = runBlocking {
        val ctx = ApplicationProvider.getApplicationContext<Context>()
        // Creates a raw catalog.db holding only a live_channels table, with its user version set
        // to 10.
        ctx.openOrCreateDatabase("catalog.db", Context.MODE_PRIVATE, null).use {
            it.execSQL("CREATE TABLE live_channels (streamId INTEGER PRIMARY KEY, name TEXT, epgChannelId TEXT)")
            it.version = 10
        }
        try {
            // CatalogDatabase.get opens that same file. The movie table must work afterwards, so
            // the old schema cannot block opening.
            val rebuilt = CatalogDatabase.get(ctx).movieDao()
            rebuilt.upsertAll(listOf(movie(1, 10, "Alpha", 2020, 1)))
            assertEquals(1, rebuilt.countAll())
        } finally {
            // Closing all instances keeps the singleton from outliving this test's files.
            CatalogDatabase.closeAll()
        }
    }
}
