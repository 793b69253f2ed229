/*
 * Reads and writes the provider's categories, one catalog type at a time. Every read orders by
 * rowid, so the list comes back in the order of the last upsertAll. list gives a one-off snapshot
 * and observeFiltered gives a live one.
 */
package com.example.tviptv.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface CategoryDao {
    /** REPLACE re-inserts each row, so rowid order follows the order of the last provider list. */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertAll(items: List<CategoryEntity>)

    @Query("SELECT COUNT(*) FROM categories WHERE type = :type")
    suspend fun count(type: CatalogType): Int

    @Query("SELECT * FROM categories WHERE type = :type ORDER BY rowid")
    suspend fun list(type: CatalogType): List<CategoryEntity>

    @Query("DELETE FROM categories WHERE type = :type")
    suspend fun clear(type: CatalogType)

    /**
     * This is the same query as list, but Room re-runs it and emits again whenever the categories
     * table changes.
     */
    @Query("SELECT * FROM categories WHERE type = :type ORDER BY rowid")
    fun observeFiltered(type: CatalogType): Flow<List<CategoryEntity>>
}
