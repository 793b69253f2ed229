/*
 * Stores discovery rails as (mediaType, railKey, position, mediaId) rows and reads them back
 * through joins. Movie rails join movies and series rails join series, so an id with no catalog
 * row is dropped from both the lists and the counts. For example, a rail of 20 ids of which 3 are
 * not in movies gives a countMovieRail of 17. Those 17 are what movieRail and movieRailPaging
 * return.
 */
package com.example.tviptv.db

import androidx.paging.PagingSource
import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

/** Rails keep the cloud order in position; only titles the provider streams are stored. */
@Dao
interface DiscoveryRailDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertAll(rows: List<DiscoveryRailItemEntity>)

    /**
     * To replace a rail, clear it before calling upsertAll. Otherwise rows the new cloud list no
     * longer has would stay and keep showing.
     */
    @Query("DELETE FROM discovery_rail_items WHERE mediaType = :mediaType AND railKey = :railKey")
    suspend fun clearRail(mediaType: String, railKey: String)

    /**
     * The literal 'movie' here, and 'series' in the series queries, must match the mediaType
     * strings that writers store. Otherwise the rail reads as empty.
     */
    @Query(
        "SELECT movies.* FROM discovery_rail_items d JOIN movies ON movies.streamId = d.mediaId " +
            "WHERE d.mediaType = 'movie' AND d.railKey = :railKey ORDER BY d.position LIMIT :limit"
    )
    suspend fun movieRail(railKey: String, limit: Int): List<MovieEntity>

    @Query(
        "SELECT series.* FROM discovery_rail_items d JOIN series ON series.seriesId = d.mediaId " +
            "WHERE d.mediaType = 'series' AND d.railKey = :railKey ORDER BY d.position LIMIT :limit"
    )
    suspend fun seriesRail(railKey: String, limit: Int): List<SeriesEntity>

    /**
     * This count uses the same join and filter as movieRail without the LIMIT. It counts every
     * playable title in the rail, not only the first page.
     */
    @Query(
        "SELECT COUNT(*) FROM discovery_rail_items d JOIN movies ON movies.streamId = d.mediaId " +
            "WHERE d.mediaType = 'movie' AND d.railKey = :railKey"
    )
    suspend fun countMovieRail(railKey: String): Int

    @Query(
        "SELECT COUNT(*) FROM discovery_rail_items d JOIN series ON series.seriesId = d.mediaId " +
            "WHERE d.mediaType = 'series' AND d.railKey = :railKey"
    )
    suspend fun countSeriesRail(railKey: String): Int

    /**
     * The column aliases must match the field names of DiscoveryMovieRailRow for Room to map the
     * rows. CAST keeps a null year as null rather than turning it into text.
     */
    @Query(
        "SELECT m.streamId AS movieId, m.name AS displayTitle, m.plot AS plot, m.posterUrl AS posterUrl, " +
            "m.rating AS rating, CAST(m.year AS TEXT) AS releaseYearDisplay " +
            "FROM discovery_rail_items d JOIN movies m ON m.streamId = d.mediaId " +
            "WHERE d.mediaType = 'movie' AND d.railKey = :railKey ORDER BY d.position"
    )
    fun movieRailPaging(railKey: String): PagingSource<Int, DiscoveryMovieRailRow>

    @Query(
        "SELECT s.seriesId AS seriesId, s.name AS displayTitle, s.plot AS plot, s.posterUrl AS posterUrl, " +
            "s.rating AS rating, CAST(s.year AS TEXT) AS releaseYearDisplay " +
            "FROM discovery_rail_items d JOIN series s ON s.seriesId = d.mediaId " +
            "WHERE d.mediaType = 'series' AND d.railKey = :railKey ORDER BY d.position"
    )
    fun seriesRailPaging(railKey: String): PagingSource<Int, DiscoverySeriesRailRow>
}
