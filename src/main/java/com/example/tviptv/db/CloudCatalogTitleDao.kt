/*
 * Room access to cloud_catalog_titles, whose rows are grouped by mediaType and railKey. clearRail
 * empties one group, and upsertAll writes rows, replacing any that conflict. railPaging and
 * listRail share one order, so a limited list equals the first items of the paged one.
 */
package com.example.tviptv.db

import androidx.paging.PagingSource
import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface CloudCatalogTitleDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertAll(items: List<CloudCatalogTitleEntity>)

    @Query("DELETE FROM cloud_catalog_titles WHERE mediaType = :mediaType AND railKey = :railKey")
    suspend fun clearRail(mediaType: String, railKey: String)

    /**
     * A null rating counts as 0, so unrated titles follow every positively rated one; ties fall
     * back to normalizedTitle, then title.
     */
    @Query(
        "SELECT * FROM cloud_catalog_titles " +
            "WHERE mediaType = :mediaType AND railKey = :railKey " +
            "ORDER BY COALESCE(rating, 0) DESC, normalizedTitle ASC, title ASC"
    )
    fun railPaging(mediaType: String, railKey: String): PagingSource<Int, CloudCatalogTitleEntity>

    @Query(
        "SELECT * FROM cloud_catalog_titles " +
            "WHERE mediaType = :mediaType AND railKey = :railKey " +
            "ORDER BY COALESCE(rating, 0) DESC, normalizedTitle ASC, title ASC " +
            "LIMIT :limit"
    )
    suspend fun listRail(mediaType: String, railKey: String, limit: Int): List<CloudCatalogTitleEntity>

    @Query("SELECT COUNT(*) FROM cloud_catalog_titles WHERE mediaType = :mediaType AND railKey = :railKey")
    suspend fun countRail(mediaType: String, railKey: String): Int

    @Query("SELECT COUNT(*) FROM cloud_catalog_titles")
    suspend fun countAll(): Int
}
