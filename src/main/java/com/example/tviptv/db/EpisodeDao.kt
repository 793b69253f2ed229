/*
 * Reads a series' episodes season by season; seasonNumbers feeds the season picker, and forSeason
 * lists one season.
 */
package com.example.tviptv.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface EpisodeDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertAll(items: List<EpisodeEntity>)

    @Query("SELECT DISTINCT season FROM episodes WHERE seriesId = :seriesId ORDER BY season")
    suspend fun seasonNumbers(seriesId: Long): List<Long>

    /**
     * Episodes with no number sort as 0, so they come before episode 1. Rows with the same number
     * are ordered by episodeId.
     */
    @Query(
        "SELECT * FROM episodes WHERE seriesId = :seriesId AND season = :season " +
            "ORDER BY COALESCE(episodeNum, 0), episodeId"
    )
    suspend fun forSeason(seriesId: Long, season: Long): List<EpisodeEntity>
}
