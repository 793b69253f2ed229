/*
 * Room queries over the series table, laid out like MovieDao but keyed by seriesId, with full-text
 * search through series_fts. Rows arrive in bulk through upsertAll, metadata lands per row through
 * updateMetadata, and rows leave by category, age or whole table. Paged browsing has
 * name/category, recent and year orders, each with a year-filtered twin, and each ends in seriesId
 * so rows with equal keys keep a fixed place across pages. matchTitleWords merges whole-word hits,
 * keeping each seriesId once.
 */
package com.example.tviptv.db

import androidx.paging.PagingSource
import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface SeriesDao {
    /**
     * REPLACE writes the incoming entity over a conflicting row in full, so isFavorite and similar
     * fields come from the new item.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertAll(items: List<SeriesEntity>)

    @Query("DELETE FROM series")
    suspend fun clearAll()

    @Query("DELETE FROM series WHERE categoryId = :categoryId")
    suspend fun clearCategory(categoryId: Long)

    /**
     * Returns null when seriesId has no row.
     */
    @Query("SELECT * FROM series WHERE seriesId = :seriesId LIMIT 1")
    suspend fun byId(seriesId: Long): SeriesEntity?

    @Query("SELECT COUNT(*) FROM series WHERE categoryId = :categoryId")
    suspend fun countByCategory(categoryId: Long): Int

    /**
     * LIMIT 1 caps the one COUNT row, not the rows it counts, so every name starting with "series
     * #" is counted.
     */
    @Query("SELECT COUNT(*) FROM series WHERE name COLLATE NOCASE LIKE 'series #%' LIMIT 1")
    suspend fun countBadTitles(): Int

    /**
     * A null orderIndex becomes 2147483647 and sorts after all real positions; ties go by
     * case-insensitive name, then seriesId.
     */
    @Query(
        "SELECT * FROM series " +
            "WHERE categoryId = :categoryId " +
            "ORDER BY COALESCE(orderIndex, 2147483647) ASC, name COLLATE NOCASE ASC, seriesId ASC"
    )
    suspend fun listByCategorySnapshot(categoryId: Long): List<SeriesEntity>

    /**
     * Reads every series row into memory at once.
     */
    @Query(
        "SELECT * FROM series " +
            "ORDER BY name COLLATE NOCASE ASC, seriesId ASC"
    )
    suspend fun listAllForSync(): List<SeriesEntity>

    /**
     * Restricted to isAdeaCloud = 1 rows whose adeaRailKey is in railKeys. A missing cloudRank
     * goes last, while a missing rating or year counts as 0.
     */
    @Query(
        "SELECT * FROM series " +
            "WHERE isAdeaCloud = 1 AND adeaRailKey IN (:railKeys) " +
            "ORDER BY COALESCE(cloudRank, 2147483647) ASC, " +
            "COALESCE(rating, 0.0) DESC, " +
            "COALESCE(year, 0) DESC, " +
            "name COLLATE NOCASE ASC, " +
            "seriesId ASC"
    )
    suspend fun listCloudRailSeriesForSync(railKeys: List<String>): List<SeriesEntity>

    /**
     * Selected when plot or posterUrl is null or blank, or when year or tmdbId is present but ≤ 0.
     * A row whose only gap is a null year or null tmdbId is not selected.
     */
    @Query(
        "SELECT * FROM series " +
            "WHERE isAdeaCloud = 1 AND adeaRailKey IN (:railKeys) " +
            "AND (trim(COALESCE(plot, '')) = '' OR trim(COALESCE(posterUrl, '')) = '' " +
            "OR (year IS NOT NULL AND year <= 0) " +
            "OR (tmdbId IS NOT NULL AND tmdbId <= 0)) " +
            "ORDER BY COALESCE(cloudRank, 2147483647) ASC, " +
            "COALESCE(rating, 0.0) DESC, " +
            "COALESCE(year, 0) DESC, " +
            "name COLLATE NOCASE ASC, " +
            "seriesId ASC " +
            "LIMIT :limit"
    )
    suspend fun listCloudRailSeriesNeedingMetadata(railKeys: List<String>, limit: Int): List<SeriesEntity>

    /**
     * Here a null tmdbId does qualify, as does one ≤ 0. Rows without updatedAtEpoch count as 0 and
     * come last.
     */
    @Query(
        "SELECT * FROM series " +
            "WHERE tmdbId IS NULL OR tmdbId <= 0 " +
            "ORDER BY COALESCE(updatedAtEpoch, 0) DESC, name COLLATE NOCASE ASC " +
            "LIMIT :limit"
    )
    suspend fun listSeriesNeedingMetadata(limit: Int): List<SeriesEntity>

    /**
     * Missing ids are skipped, and results follow name order, not the order of ids.
     */
    @Query(
        "SELECT * FROM series WHERE seriesId IN (:ids) " +
            "ORDER BY name COLLATE NOCASE ASC"
    )
    suspend fun liteByIds(ids: List<Long>): List<SeriesLite>

    /**
     * Writes each listed column, so a null argument clears that column; an unknown seriesId
     * updates nothing.
     */
    @Query(
        "UPDATE series SET name = :name, posterUrl = :posterUrl, year = :year, " +
            "tmdbId = :tmdbId, plot = :overview, rating = :rating, backdropUrl = :backdropUrl, " +
            "metadataUpdatedAt = :metadataUpdatedAt, updatedAt = :updatedAt " +
            "WHERE seriesId = :seriesId"
    )
    suspend fun updateMetadata(
        seriesId: Long,
        name: String,
        posterUrl: String?,
        year: Int?,
        tmdbId: Long?,
        overview: String?,
        rating: Double?,
        backdropUrl: String?,
        metadataUpdatedAt: Long?,
        updatedAt: Long
    )

    @Query("SELECT COUNT(*) FROM series")
    suspend fun countAll(): Int

    /**
     * Matches listByCategorySnapshot's order, so paged and snapshot views of one category agree.
     */
    @Query(
        "SELECT * FROM series " +
            "WHERE categoryId = :categoryId " +
            "ORDER BY COALESCE(orderIndex, 2147483647) ASC, name COLLATE NOCASE ASC, seriesId ASC"
    )
    fun pagingByCategoryAz(categoryId: Long): PagingSource<Int, SeriesEntity>

    /**
     * A null year fails both bounds, so undated series vanish from every filtered list; bounds are
     * inclusive.
     */
    @Query(
        "SELECT * FROM series " +
            "WHERE categoryId = :categoryId " +
            "AND (:yearMin IS NULL OR year >= :yearMin) " +
            "AND (:yearMax IS NULL OR year <= :yearMax) " +
            "ORDER BY COALESCE(orderIndex, 2147483647) ASC, name COLLATE NOCASE ASC, seriesId ASC"
    )
    fun pagingByCategoryAzFiltered(
        categoryId: Long,
        yearMin: Int,
        yearMax: Int
    ): PagingSource<Int, SeriesEntity>

    /**
     * Null updatedAtEpoch is read as 0 and falls to the end.
     */
    @Query(
        "SELECT * FROM series " +
            "WHERE categoryId = :categoryId " +
            "ORDER BY COALESCE(updatedAtEpoch, 0) DESC, name COLLATE NOCASE ASC, seriesId ASC"
    )
    fun pagingByCategoryRecent(categoryId: Long): PagingSource<Int, SeriesEntity>

    @Query(
        "SELECT * FROM series " +
            "WHERE categoryId = :categoryId " +
            "AND (:yearMin IS NULL OR year >= :yearMin) " +
            "AND (:yearMax IS NULL OR year <= :yearMax) " +
            "ORDER BY COALESCE(updatedAtEpoch, 0) DESC, name COLLATE NOCASE ASC, seriesId ASC"
    )
    fun pagingByCategoryRecentFiltered(
        categoryId: Long,
        yearMin: Int,
        yearMax: Int
    ): PagingSource<Int, SeriesEntity>

    /**
     * A null year is read as 0 and falls to the end.
     */
    @Query(
        "SELECT * FROM series " +
            "WHERE categoryId = :categoryId " +
            "ORDER BY COALESCE(year, 0) DESC, name COLLATE NOCASE ASC, seriesId ASC"
    )
    fun pagingByCategoryYearDesc(categoryId: Long): PagingSource<Int, SeriesEntity>

    @Query(
        "SELECT * FROM series " +
            "WHERE categoryId = :categoryId " +
            "AND (:yearMin IS NULL OR year >= :yearMin) " +
            "AND (:yearMax IS NULL OR year <= :yearMax) " +
            "ORDER BY COALESCE(year, 0) DESC, name COLLATE NOCASE ASC, seriesId ASC"
    )
    fun pagingByCategoryYearDescFiltered(
        categoryId: Long,
        yearMin: Int,
        yearMax: Int
    ): PagingSource<Int, SeriesEntity>

    @Query(
        "SELECT * FROM series " +
            "ORDER BY name COLLATE NOCASE ASC, seriesId ASC"
    )
    fun pagingAllAz(): PagingSource<Int, SeriesEntity>

    @Query(
        "SELECT * FROM series " +
            "WHERE (:yearMin IS NULL OR year >= :yearMin) " +
            "AND (:yearMax IS NULL OR year <= :yearMax) " +
            "ORDER BY name COLLATE NOCASE ASC, seriesId ASC"
    )
    fun pagingAllAzFiltered(yearMin: Int, yearMax: Int): PagingSource<Int, SeriesEntity>

    @Query(
        "SELECT * FROM series " +
            "ORDER BY COALESCE(updatedAtEpoch, 0) DESC, name COLLATE NOCASE ASC, seriesId ASC"
    )
    fun pagingAllRecent(): PagingSource<Int, SeriesEntity>

    @Query(
        "SELECT * FROM series " +
            "WHERE (:yearMin IS NULL OR year >= :yearMin) " +
            "AND (:yearMax IS NULL OR year <= :yearMax) " +
            "ORDER BY COALESCE(updatedAtEpoch, 0) DESC, name COLLATE NOCASE ASC, seriesId ASC"
    )
    fun pagingAllRecentFiltered(yearMin: Int, yearMax: Int): PagingSource<Int, SeriesEntity>

    @Query(
        "SELECT * FROM series " +
            "ORDER BY COALESCE(year, 0) DESC, name COLLATE NOCASE ASC, seriesId ASC"
    )
    fun pagingAllYearDesc(): PagingSource<Int, SeriesEntity>

    @Query(
        "SELECT * FROM series " +
            "WHERE (:yearMin IS NULL OR year >= :yearMin) " +
            "AND (:yearMax IS NULL OR year <= :yearMax) " +
            "ORDER BY COALESCE(year, 0) DESC, name COLLATE NOCASE ASC, seriesId ASC"
    )
    fun pagingAllYearDescFiltered(yearMin: Int, yearMax: Int): PagingSource<Int, SeriesEntity>

    /**
     * Any non-null poster from the category, with no order fixing which; blank strings are not
     * filtered out.
     */
    @Query("SELECT posterUrl FROM series WHERE categoryId = :categoryId AND posterUrl IS NOT NULL LIMIT 1")
    suspend fun samplePosterByCategory(categoryId: Long): String?

    @Query(
        "SELECT series.* FROM series " +
            "JOIN series_fts ON series.seriesId = series_fts.rowid " +
            "WHERE series_fts MATCH :query " +
            "ORDER BY series.name COLLATE NOCASE ASC"
    )
    /**
     * query must be valid MATCH syntax or SQLite raises an error; series_fts rowids must equal
     * seriesId for the join to find rows.
     */
    fun searchPaging(query: String): PagingSource<Int, SeriesEntity>

    @Query(
        "SELECT series.* FROM series " +
            "JOIN series_fts ON series.seriesId = series_fts.rowid " +
            "WHERE series_fts MATCH :query " +
            "AND (:yearMin IS NULL OR series.year >= :yearMin) " +
            "AND (:yearMax IS NULL OR series.year <= :yearMax) " +
            "ORDER BY series.name COLLATE NOCASE ASC"
    )
    fun searchPagingFiltered(query: String, yearMin: Int, yearMax: Int): PagingSource<Int, SeriesEntity>

    /**
     * Keeps rows in the listed categories and returns how many others were deleted.
     */
    @Query("DELETE FROM series WHERE categoryId NOT IN (:categoryIds)")
    suspend fun clearExceptCategories(categoryIds: List<Long>): Int

    /**
     * Unwatched rows with a null lastWatchedAtEpoch sink below watched ones, since SQLite ranks
     * NULL lowest.
     */
    @Query(
        "SELECT * FROM series ORDER BY lastWatchedAtEpoch DESC, updatedAtEpoch DESC LIMIT :limit"
    )
    suspend fun recentAllLimit(limit: Int): List<SeriesEntity>

    @Query(
        "SELECT * FROM series WHERE categoryId = :categoryId " +
            "ORDER BY lastWatchedAtEpoch DESC, updatedAtEpoch DESC LIMIT :limit"
    )
    suspend fun recentByCategoryLimit(categoryId: Long, limit: Int): List<SeriesEntity>

    @Query(
        "SELECT * FROM series ORDER BY updatedAtEpoch DESC, name COLLATE NOCASE ASC LIMIT :limit"
    )
    suspend fun updatedAllLimit(limit: Int): List<SeriesEntity>

    @Query(
        "SELECT * FROM series WHERE year IS NOT NULL ORDER BY year DESC, name COLLATE NOCASE ASC LIMIT :limit"
    )
    suspend fun newestYearLimit(limit: Int): List<SeriesEntity>

    @Query(
        "SELECT * FROM series ORDER BY name COLLATE NOCASE ASC LIMIT :limit"
    )
    suspend fun azAllLimit(limit: Int): List<SeriesEntity>

    /**
     * If several series share a tmdbId, the most recently updated wins.
     */
    @Query(
        "SELECT * FROM series WHERE tmdbId = :tmdbId ORDER BY updatedAtEpoch DESC LIMIT 1"
    )
    suspend fun byTmdbId(tmdbId: Long): SeriesEntity?

    @Query(
        "SELECT * FROM series ORDER BY rating DESC, name COLLATE NOCASE ASC LIMIT :limit"
    )
    /**
     * Without COALESCE, null ratings trail every rated row under DESC.
     */
    suspend fun topRatedLimit(limit: Int): List<SeriesEntity>

    /**
     * Passing a null year drops the year test; normalizedTitle must match exactly.
     */
    @Query(
        "SELECT * FROM series WHERE normalizedTitle = :normalizedTitle " +
            "AND (:year IS NULL OR year = :year) ORDER BY updatedAtEpoch DESC LIMIT :limit"
    )
    suspend fun variantsByNormalizedTitle(normalizedTitle: String, year: Int?, limit: Int): List<SeriesEntity>

    @Query(
        "SELECT series.* FROM series JOIN series_fts ON series.seriesId = series_fts.rowid " +
            "WHERE series_fts MATCH :query ORDER BY series.name COLLATE NOCASE ASC LIMIT 1"
    )
    suspend fun findFirstByFts(query: String): SeriesEntity?

    @Query(
        "SELECT series.* FROM series JOIN series_fts ON series.seriesId = series_fts.rowid " +
            "WHERE series_fts MATCH :query ORDER BY series.updatedAtEpoch DESC, series.name COLLATE NOCASE ASC LIMIT :limit"
    )
    /**
     * Uses the MATCH rules of searchPaging but returns the newest updates first, at most limit
     * rows.
     */
    suspend fun searchProviderSnapshotFts(query: String, limit: Int): List<SeriesEntity>

    /**
     * The caller passes the full LIKE pattern with backslash escapes and its own wildcards, as in
     * MovieDao.searchProviderSnapshot.
     */
    @Query(
        "SELECT * FROM series WHERE normalizedTitle LIKE :query ESCAPE '\\' " +
            "OR mirrorTitle LIKE :query ESCAPE '\\' " +
            "ORDER BY updatedAtEpoch DESC, name COLLATE NOCASE ASC LIMIT :limit"
    )
    suspend fun searchProviderSnapshot(query: String, limit: Int): List<SeriesEntity>

    /**
     * The query gets % on both ends, and wildcards inside it are not escaped.
     */
    @Query(
        "SELECT * FROM series WHERE name LIKE '%' || :query || '%' " +
            "ORDER BY name COLLATE NOCASE ASC LIMIT :limit"
    )
    suspend fun searchByTitle(query: String, limit: Int): List<SeriesEntity>

    @Query("SELECT * FROM series WHERE normalizedTitle = :key")
    suspend fun matchByTitleKey(key: String): List<SeriesEntity>

    /** The caller supplies the LIKE pattern, e.g. "heat%". */
    @Query("SELECT * FROM series WHERE normalizedTitle LIKE :pattern")
    suspend fun matchByTitlePrefix(pattern: String): List<SeriesEntity>

    /**
     * Space padding limits hits to whole words: word "lost" fits " lost girl " but not " lostwood
     * ".
     */
    @Query("SELECT * FROM series WHERE (' ' || normalizedTitle || ' ') LIKE '% ' || :word || ' %'")
    suspend fun matchByTitleWord(word: String): List<SeriesEntity>

    /** A null category lists every row. */
    @Query(
        "SELECT * FROM series WHERE (:categoryId IS NULL OR categoryId = :categoryId) " +
            "ORDER BY name COLLATE NOCASE ASC LIMIT :limit"
    )
    /**
     * Re-emits on every change to the series table.
     */
    fun observePagedByCategory(categoryId: Long?, limit: Int): Flow<List<SeriesEntity>>

    @Query("SELECT * FROM series WHERE isFavorite = 1 ORDER BY name COLLATE NOCASE ASC")
    fun observeFavorites(): Flow<List<SeriesEntity>>

    @Query("UPDATE series SET isFavorite = :value WHERE seriesId = :id")
    suspend fun setFavorite(id: Long, value: Boolean)

    /**
     * Filters on updatedAt and returns the deleted count; a null updatedAt is never deleted.
     */
    @Query("DELETE FROM series WHERE updatedAt < :cutoff")
    suspend fun deleteOlderThan(cutoff: Long): Int
}

/** Rows whose normalized title holds any of [words] as a whole word, each row once. */
suspend fun SeriesDao.matchTitleWords(words: List<String>): List<SeriesEntity> =
    words.flatMap { matchByTitleWord(it) }.distinctBy { it.seriesId }
