/*
 * Key-value access to catalog_meta: put overwrites a row with the same key, and get returns null
 * for a missing key.
 */
package com.example.tviptv.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface CatalogMetaDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun put(item: CatalogMetaEntity)

    @Query("SELECT value FROM catalog_meta WHERE `key` = :key LIMIT 1")
    suspend fun get(key: String): String?
}
