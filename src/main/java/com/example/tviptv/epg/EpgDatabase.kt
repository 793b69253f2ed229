/*
 * Declares the Room database that holds the guide, one DAO per table, and opens it once per
 * process. The importer clears and fills channels and programmes per source or per download and
 * records each download in source state. Mapping rows are read and written per profile and
 * provider key. get must be used to open it, so that every caller shares one instance.
 */
package com.example.tviptv.epg

import android.content.Context
import androidx.room.Dao
import androidx.room.Database
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Room
import androidx.room.RoomDatabase

@Dao
interface EpgMappingDao {
    /**
     * The three columns form the table's primary key, so at most one row comes back.
     */
    @Query("SELECT * FROM epg_mappings WHERE profileId = :profileId AND providerKey = :providerKey AND streamId = :streamId")
    suspend fun get(profileId: String, providerKey: String, streamId: Long): EpgMappingEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(entity: EpgMappingEntity)

    /**
     * Removes one channel's mapping, which leaves no AUTO, MANUAL or DISABLED row for that
     * channel.
     */
    @Query("DELETE FROM epg_mappings WHERE profileId = :profileId AND providerKey = :providerKey AND streamId = :streamId")
    suspend fun delete(profileId: String, providerKey: String, streamId: Long)

    /**
     * Lists every mapping of one profile and provider account, sorted by the provider's channel
     * name.
     */
    @Query("SELECT * FROM epg_mappings WHERE profileId = :profileId AND providerKey = :providerKey ORDER BY providerChannelName")
    suspend fun list(profileId: String, providerKey: String): List<EpgMappingEntity>

    /**
     * Reads the table across all profiles and providers, and clearAll empties all of it.
     */
    @Query("SELECT * FROM epg_mappings")
    suspend fun all(): List<EpgMappingEntity>

    @Query("DELETE FROM epg_mappings")
    suspend fun clearAll()
}

@Dao
interface EpgChannelDao {
    /**
     * The caller must pass a query already normalised like normalizedName. The match is a
     * substring match, so an empty query returns the first limit channels by displayName. The
     * leading wildcard lets the index narrow the search only by sourceId.
     */
    @Query("SELECT * FROM epg_channels WHERE sourceId = :sourceId AND normalizedName LIKE '%' || :normalizedQuery || '%' ORDER BY displayName LIMIT :limit")
    suspend fun search(sourceId: String, normalizedQuery: String, limit: Int): List<EpgChannelEntity>

    @Query("SELECT * FROM epg_channels WHERE sourceId = :sourceId ORDER BY displayName LIMIT :limit")
    suspend fun list(sourceId: String, limit: Int): List<EpgChannelEntity>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertAll(channels: List<EpgChannelEntity>)

    /**
     * Removes every guide channel of one source, whichever download wrote it.
     */
    @Query("DELETE FROM epg_channels WHERE sourceId = :sourceId")
    suspend fun clearSource(sourceId: String)
}

@Dao
interface EpgProgramDao {
    /**
     * Deletes only the programmes of one download. Other documents under the same sourceId keep
     * theirs.
     */
    @Query("DELETE FROM epg_programs WHERE sourceId = :sourceId AND documentId = :documentId")
    suspend fun clearDocument(sourceId: String, documentId: String)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertAll(programs: List<EpgProgramEntity>)

    /**
     * A programme is selected when it overlaps the window, not only when it starts inside it. With
     * fromMs at 10:00, a 09:30–10:30 programme is included, but one ending exactly at 10:00 is
     * not.
     */
    @Query("SELECT * FROM epg_programs WHERE sourceId = :sourceId AND channelId = :channelId AND endMs > :fromMs AND startMs < :toMs ORDER BY startMs LIMIT :limit")
    suspend fun listings(sourceId: String, channelId: String, fromMs: Long, toMs: Long, limit: Int): List<EpgProgramEntity>
}

@Dao
interface EpgSourceStateDao {
    @Query("SELECT * FROM epg_source_state")
    suspend fun list(): List<EpgSourceStateEntity>

    /**
     * documentId is the primary key, so this returns the state of one download or null if it has
     * never run.
     */
    @Query("SELECT * FROM epg_source_state WHERE documentId = :documentId")
    suspend fun get(documentId: String): EpgSourceStateEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(state: EpgSourceStateEntity)
}

/** The guide: mappings of provider channels, guide channels and programmes of every source. */
@Database(
    entities = [EpgMappingEntity::class, EpgChannelEntity::class, EpgProgramEntity::class, EpgSourceStateEntity::class],
    version = 1,
    exportSchema = false,
)
abstract class EpgDatabase : RoomDatabase() {
    abstract fun mappingDao(): EpgMappingDao
    abstract fun channelDao(): EpgChannelDao
    abstract fun programDao(): EpgProgramDao
    abstract fun sourceStateDao(): EpgSourceStateDao

    companion object {
        @Volatile private var instance: EpgDatabase? = null

        /**
         * This is double-checked locking: the second null check inside the lock stops two threads
         * from building two databases. The application context is used so that no Activity is held
         * for the life of the process.
         */
        fun get(context: Context): EpgDatabase = instance ?: synchronized(this) {
            instance ?: Room.databaseBuilder(context.applicationContext, EpgDatabase::class.java, "epg.db")
                .build()
                .also { instance = it }
        }
    }
}
