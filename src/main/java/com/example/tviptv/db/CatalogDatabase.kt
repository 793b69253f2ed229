package com.example.tviptv.db

import android.content.Context
import android.util.Log
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import com.example.tviptv.providers.ProviderAccountsStore
import java.io.File

/**
 * Raising the version needs a matching migration; a catalog that no migration path brings to the
 * current version is rebuilt.
 */
@Database(
    entities = [
        CategoryEntity::class,
        LiveChannelEntity::class,
        MovieEntity::class,
        MovieFts::class,
        SeriesEntity::class,
        SeriesFts::class,
        CatalogMetaEntity::class,
        CloudCatalogTitleEntity::class,
        DiscoveryRailItemEntity::class,
        EpisodeEntity::class,
        RecentSearchEntity::class
    ],
    version = 12,
    exportSchema = false
)
abstract class CatalogDatabase : RoomDatabase() {
    abstract fun liveDao(): LiveDao
    abstract fun categoryDao(): CategoryDao
    abstract fun movieDao(): MovieDao
    abstract fun seriesDao(): SeriesDao
    abstract fun metaDao(): CatalogMetaDao
    abstract fun cloudCatalogTitleDao(): CloudCatalogTitleDao
    abstract fun discoveryRailDao(): DiscoveryRailDao
    abstract fun episodeDao(): EpisodeDao
    abstract fun recentSearchDao(): RecentSearchDao

    companion object {
        /**
         * Keyed by database file name; every read and write of it in this class happens inside
         * synchronized(this).
         */
        private val INSTANCES = LinkedHashMap<String, CatalogDatabase>()

        /**
         * Makes no schema change, so a version 8 file reaches 9 without a rebuild; a failing
         * optimize is ignored.
         */
        private val MIGRATION_8_9 = object : Migration(8, 9) {
            override fun migrate(db: SupportSQLiteDatabase) {
                runCatching { db.execSQL("PRAGMA optimize") }
            }
        }

        private val MIGRATION_9_10 = object : Migration(9, 10) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // ALTER TABLE ADD COLUMN fails when the column already exists, so this check lets
                // a file that already has it pass the migration.
                if (!hasColumn(db, "live_channels", "epgChannelId")) {
                    db.execSQL("ALTER TABLE live_channels ADD COLUMN epgChannelId TEXT")
                }
                runCatching { db.execSQL("PRAGMA optimize") }
            }
        }

        /**
         * The name is read before locking, so the returned instance belongs to whichever account
         * is active at that moment. Building under the lock means concurrent callers for one name
         * share a single instance.
         */
        fun get(context: Context): CatalogDatabase {
            val name = ProviderAccountsStore.activeCatalogDatabaseNow(context)
            return synchronized(this) {
                INSTANCES[name] ?: Room.databaseBuilder(
                    context.applicationContext,
                    CatalogDatabase::class.java,
                    name
                )
                    .setJournalMode(JournalMode.WRITE_AHEAD_LOGGING)
                    .addCallback(object : RoomDatabase.Callback() {
                        override fun onOpen(db: SupportSQLiteDatabase) {
                            super.onOpen(db)
                            // Both pragmas are advisory; failures are only logged.
                            runCatching { db.execSQL("PRAGMA optimize") }
                                .onFailure { Log.w("CatalogDatabase", "PRAGMA optimize is unavailable", it) }
                            // A negative cache_size counts KiB, so -20000 asks SQLite for about
                            // 20,000 KiB of page cache.
                            runCatching { db.execSQL("PRAGMA cache_size=-20000") }
                                .onFailure { Log.w("CatalogDatabase", "PRAGMA cache_size could not be applied", it) }
                        }
                    })
                    // Catalogs from version 8 on are migrated in place as far as the migrations
                    // reach; older ones, and any that no path brings to the current version, are
                    // rebuilt.
                    .addMigrations(MIGRATION_8_9, MIGRATION_9_10)
                    .fallbackToDestructiveMigrationFrom(1, 2, 3, 4, 5, 6, 7)
                    .fallbackToDestructiveMigration(dropAllTables = true)
                    .build()
                    .also { INSTANCES[name] = it }
            }
        }

        /**
         * Returns false, touching nothing, for a rejected name. Otherwise it returns true when
         * deleteDatabase succeeded or the main file no longer exists, so an already missing file
         * gives true. Leftover -wal, -shm and -journal files are removed too, and a failed delete
         * there is ignored.
         */
        fun deleteProviderDatabase(context: Context, databaseName: String): Boolean {
            if (!isSafeDatabaseName(databaseName)) return false
            synchronized(this) {
                // Closing first releases Room's connections, so the files are not deleted under an
                // open handle.
                INSTANCES.remove(databaseName)?.close()
            }
            val appContext = context.applicationContext
            val deleted = appContext.deleteDatabase(databaseName)
            val base = appContext.getDatabasePath(databaseName)
            listOf(
                base,
                File(base.path + "-wal"),
                File(base.path + "-shm"),
                File(base.path + "-journal")
            ).forEach { file -> if (file.exists()) runCatching { file.delete() } }
            return deleted || !base.exists()
        }

        /**
         * Close failures are swallowed, so each instance gets its close attempt and the map is
         * always emptied.
         */
        fun closeAll() {
            synchronized(this) {
                INSTANCES.values.forEach { db -> runCatching { db.close() } }
                INSTANCES.clear()
            }
        }

        /**
         * matches needs the whole string to fit: catalog_provider_ plus exactly 32 hex digits plus
         * .db passes, and any path separator or extra character fails.
         */
        private fun isSafeDatabaseName(name: String): Boolean {
            return name == "catalog.db" ||
                Regex("catalog_provider_[a-fA-F0-9]{32}\\.db").matches(name)
        }

        /**
         * The table name is backtick-quoted with inner backticks doubled. A missing table yields
         * no rows and so gives false. Names compare case-insensitively, as SQLite column names do.
         */
        private fun hasColumn(db: SupportSQLiteDatabase, tableName: String, columnName: String): Boolean {
            db.query("PRAGMA table_info(`${tableName.replace("`", "``")}`)").use { cursor ->
                val nameIndex = cursor.getColumnIndex("name")
                if (nameIndex < 0) return false
                while (cursor.moveToNext()) {
                    if (cursor.getString(nameIndex).equals(columnName, ignoreCase = true)) return true
                }
            }
            return false
        }
    }
}
