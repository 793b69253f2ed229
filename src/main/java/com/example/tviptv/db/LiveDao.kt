/*
 * Queries and updates the live channel table. It offers counts, per-category lists, lookups by id,
 * name search, a growing observed page and favourites. Lists that aren't sorted by name follow
 * rowid, which is the order the channels were inserted.
 */
package com.example.tviptv.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface LiveDao {
    @Query("SELECT COUNT(*) FROM live_channels")
    suspend fun countAll(): Int

    @Query("SELECT COUNT(*) FROM live_channels WHERE categoryId = :categoryId")
    suspend fun countByCategory(categoryId: Long): Int

    @Query("SELECT * FROM live_channels WHERE categoryId = :categoryId ORDER BY rowid")
    suspend fun listByCategory(categoryId: Long): List<LiveChannelEntity>

    @Query("SELECT * FROM live_channels WHERE streamId = :streamId LIMIT 1")
    suspend fun getById(streamId: Long): LiveChannelEntity?

    @Query("SELECT * FROM live_channels WHERE streamId IN (:ids)")
    suspend fun getByIds(ids: List<Long>): List<LiveChannelEntity>

    /**
     * The match is a substring match anywhere in the name. SQLite's LIKE ignores case only for
     * ASCII letters, and a % or _ in the query acts as a wildcard.
     */
    @Query(
        "SELECT * FROM live_channels WHERE name LIKE '%' || :query || '%' " +
            "ORDER BY name COLLATE NOCASE ASC LIMIT :limit"
    )
    suspend fun searchByName(query: String, limit: Int): List<LiveChannelEntity>

    /**
     * This method and upsert behave the same way. With REPLACE, a clashing row is deleted and the
     * new entity is inserted in its place, so every column comes from the new entity, isFavorite
     * included.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertAll(items: List<LiveChannelEntity>)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(items: List<LiveChannelEntity>)

    @Query("DELETE FROM live_channels WHERE categoryId = :categoryId")
    suspend fun deleteByCategory(categoryId: Long)

    @Query("SELECT epgChannelId FROM live_channels WHERE streamId = :streamId LIMIT 1")
    suspend fun epgChannelId(streamId: Long): String?

    /** A null category lists every channel. */
    @Query(
        "SELECT * FROM live_channels WHERE (:categoryId IS NULL OR categoryId = :categoryId) " +
            "ORDER BY rowid LIMIT :limit"
    )
    /**
     * The caller raises limit to load more rows, and each raise issues a new query. The Flow emits
     * again whenever live_channels changes.
     */
    fun observePagedByCategory(categoryId: Long?, limit: Int): Flow<List<LiveChannelEntity>>

    @Query("SELECT * FROM live_channels WHERE isFavorite = 1 ORDER BY name COLLATE NOCASE ASC")
    fun observeFavorites(): Flow<List<LiveChannelEntity>>

    /**
     * The flag only lasts until a later upsert writes that channel again, because the whole row is
     * then replaced.
     */
    @Query("UPDATE live_channels SET isFavorite = :value WHERE streamId = :streamId")
    suspend fun setFavorite(streamId: Long, value: Boolean)
}
