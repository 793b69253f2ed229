/*
 * Keeps a capped list of recent search queries, newest first by lastUsedAt. bump stamps a query
 * with the current time, and pruneOld trims the table.
 */
package com.example.tviptv.db

import androidx.room.Dao
import androidx.room.Query

@Dao
interface RecentSearchDao {
    @Query("SELECT `query` FROM recent_searches ORDER BY lastUsedAt DESC LIMIT :limit")
    suspend fun topRecent(limit: Int): List<String>

    @Query("INSERT OR REPLACE INTO recent_searches(`query`, lastUsedAt) VALUES (:query, :now)")
    suspend fun bump(query: String, now: Long = System.currentTimeMillis())

    /** Keeps the newest [keep] queries. */
    @Query(
        "DELETE FROM recent_searches WHERE `query` NOT IN " +
            "(SELECT `query` FROM recent_searches ORDER BY lastUsedAt DESC LIMIT :keep)"
    )
    /**
     * A keep of 0 makes the subquery empty, so every row is deleted.
     */
    suspend fun pruneOld(keep: Int = 50)
}
