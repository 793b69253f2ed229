/*
 * Room queries over the movies table: bulk writes, per-row metadata updates, removals, browsing,
 * search and lookups by id, title or tmdbId. Paged browsing offers three orders (category order or
 * name, recent update, year), each also with a year filter, and every pagingBy/pagingAll order
 * ends in streamId, so rows with equal keys keep a fixed place between pages. Full-text search
 * joins movies_fts on rowid = streamId; other searches use LIKE over name, normalizedTitle or
 * mirrorTitle.
 */
package com.example.tviptv.db

import androidx.paging.PagingSource
import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface MovieDao {
    /**
     * REPLACE swaps a conflicting row for the incoming one in full, so fields such as isFavorite
     * take whatever the new entity carries.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertAll(items: List<MovieEntity>)

    @Query("DELETE FROM movies")
    suspend fun clearAll()

    @Query("DELETE FROM movies WHERE categoryId = :categoryId")
    suspend fun clearCategory(categoryId: Long)

    @Query("SELECT * FROM movies WHERE streamId = :streamId LIMIT 1")
    suspend fun byId(streamId: Long): MovieEntity?

    @Query("SELECT COUNT(*) FROM movies WHERE categoryId = :categoryId")
    suspend fun countByCategory(categoryId: Long): Int

    /**
     * LIMIT 1 applies to the single COUNT row, not to the rows counted, so this returns the full
     * number of names starting with "stream #" in any case, e.g. 3 such rows give 3.
     */
    @Query("SELECT COUNT(*) FROM movies WHERE name COLLATE NOCASE LIKE 'stream #%' LIMIT 1")
    suspend fun countBadTitles(): Int

    /**
     * 2147483647 stands in for a null orderIndex, so orderIndex values 0, 5 and null sort as 0, 5,
     * null. Ties go by case-insensitive name, then streamId.
     */
    @Query(
        "SELECT * FROM movies " +
            "WHERE categoryId = :categoryId " +
            "ORDER BY COALESCE(orderIndex, 2147483647) ASC, name COLLATE NOCASE ASC, streamId ASC"
    )
    suspend fun listByCategorySnapshot(categoryId: Long): List<MovieEntity>

    /**
     * Loads the whole table into memory in one list.
     */
    @Query(
        "SELECT * FROM movies " +
            "ORDER BY name COLLATE NOCASE ASC, streamId ASC"
    )
    suspend fun listAllForSync(): List<MovieEntity>

    /**
     * Only rows flagged isAdeaCloud = 1 whose adeaRailKey is among railKeys are listed. A null
     * cloudRank sorts last, and a null rating or year counts as 0.
     */
    @Query(
        "SELECT * FROM movies " +
            "WHERE isAdeaCloud = 1 " +
            "AND adeaRailKey IN (:railKeys) " +
            "ORDER BY COALESCE(cloudRank, 2147483647) ASC, " +
            "COALESCE(rating, 0.0) DESC, " +
            "COALESCE(year, 0) DESC, " +
            "name COLLATE NOCASE ASC, " +
            "streamId ASC"
    )
    suspend fun listCloudRailMoviesForSync(railKeys: List<String>): List<MovieEntity>

    /**
     * A row qualifies when plot or posterUrl is null or blank, or when year or tmdbId is set but ≤
     * 0. A null year or tmdbId alone does not qualify: plot "x", poster "y", year null, tmdbId
     * null is skipped.
     */
    @Query(
        "SELECT * FROM movies " +
            "WHERE isAdeaCloud = 1 " +
            "AND adeaRailKey IN (:railKeys) " +
            "AND (trim(COALESCE(plot, '')) = '' OR trim(COALESCE(posterUrl, '')) = '' " +
            "OR (year IS NOT NULL AND year <= 0) " +
            "OR (tmdbId IS NOT NULL AND tmdbId <= 0)) " +
            "ORDER BY COALESCE(cloudRank, 2147483647) ASC, " +
            "COALESCE(rating, 0.0) DESC, " +
            "COALESCE(year, 0) DESC, " +
            "name COLLATE NOCASE ASC, " +
            "streamId ASC " +
            "LIMIT :limit"
    )
    suspend fun listCloudRailMoviesNeedingMetadata(
        railKeys: List<String>,
        limit: Int
    ): List<MovieEntity>

    /**
     * Unlike the cloud variant, a null tmdbId qualifies here. A null updatedAtEpoch counts as 0,
     * so such rows come last.
     */
    @Query(
        "SELECT * FROM movies " +
            "WHERE tmdbId IS NULL OR tmdbId <= 0 " +
            "ORDER BY COALESCE(updatedAtEpoch, 0) DESC, name COLLATE NOCASE ASC " +
            "LIMIT :limit"
    )
    suspend fun listMoviesNeedingMetadata(limit: Int): List<MovieEntity>

    /**
     * Ids with no row are simply absent, and results come back by name rather than in the order of
     * ids.
     */
    @Query(
        "SELECT * FROM movies WHERE streamId IN (:ids) " +
            "ORDER BY name COLLATE NOCASE ASC"
    )
    suspend fun liteByIds(ids: List<Long>): List<MovieLite>

    /**
     * Several rows sharing one tmdbId each appear as their own pair.
     */
    @Query(
        "SELECT streamId, tmdbId FROM movies " +
            "WHERE tmdbId IN (:tmdbIds)"
    )
    suspend fun matchByTmdbIds(tmdbIds: List<Long>): List<MovieTmdbMatch>

    /**
     * Every listed column is overwritten, nulls included, so a null posterUrl clears the stored
     * poster. If no row has streamId, nothing changes.
     */
    @Query(
        "UPDATE movies SET name = :name, posterUrl = :posterUrl, year = :year, " +
            "tmdbId = :tmdbId, plot = :overview, rating = :rating, backdropUrl = :backdropUrl, " +
            "metadataUpdatedAt = :metadataUpdatedAt, updatedAt = :updatedAt " +
            "WHERE streamId = :streamId"
    )
    suspend fun updateMetadata(
        streamId: Long,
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

    @Query("SELECT COUNT(*) FROM movies")
    suspend fun countAll(): Int

    /**
     * Same order as listByCategorySnapshot, so a paged category and its snapshot line up row for
     * row.
     */
    @Query(
        "SELECT * FROM movies " +
            "WHERE categoryId = :categoryId " +
            "ORDER BY COALESCE(orderIndex, 2147483647) ASC, name COLLATE NOCASE ASC, streamId ASC"
    )
    fun pagingByCategoryAz(categoryId: Long): PagingSource<Int, MovieEntity>

    /**
     * Rows with a null year fail both comparisons and drop out of every filtered variant. Bounds
     * are inclusive: 2000..2010 keeps 2000 and 2010.
     */
    @Query(
        "SELECT * FROM movies " +
            "WHERE categoryId = :categoryId " +
            "AND (:yearMin IS NULL OR year >= :yearMin) " +
            "AND (:yearMax IS NULL OR year <= :yearMax) " +
            "ORDER BY COALESCE(orderIndex, 2147483647) ASC, name COLLATE NOCASE ASC, streamId ASC"
    )
    fun pagingByCategoryAzFiltered(categoryId: Long, yearMin: Int, yearMax: Int): PagingSource<Int, MovieEntity>

    /**
     * A null updatedAtEpoch counts as 0, placing such rows after all dated ones.
     */
    @Query(
        "SELECT * FROM movies " +
            "WHERE categoryId = :categoryId " +
            "ORDER BY COALESCE(updatedAtEpoch, 0) DESC, name COLLATE NOCASE ASC, streamId ASC"
    )
    fun pagingByCategoryRecent(categoryId: Long): PagingSource<Int, MovieEntity>

    @Query(
        "SELECT * FROM movies " +
            "WHERE categoryId = :categoryId " +
            "AND (:yearMin IS NULL OR year >= :yearMin) " +
            "AND (:yearMax IS NULL OR year <= :yearMax) " +
            "ORDER BY COALESCE(updatedAtEpoch, 0) DESC, name COLLATE NOCASE ASC, streamId ASC"
    )
    fun pagingByCategoryRecentFiltered(categoryId: Long, yearMin: Int, yearMax: Int): PagingSource<Int, MovieEntity>

    /**
     * A null year counts as 0, so undated rows sort last.
     */
    @Query(
        "SELECT * FROM movies " +
            "WHERE categoryId = :categoryId " +
            "ORDER BY COALESCE(year, 0) DESC, name COLLATE NOCASE ASC, streamId ASC"
    )
    fun pagingByCategoryYearDesc(categoryId: Long): PagingSource<Int, MovieEntity>

    @Query(
        "SELECT * FROM movies " +
            "WHERE categoryId = :categoryId " +
            "AND (:yearMin IS NULL OR year >= :yearMin) " +
            "AND (:yearMax IS NULL OR year <= :yearMax) " +
            "ORDER BY COALESCE(year, 0) DESC, name COLLATE NOCASE ASC, streamId ASC"
    )
    fun pagingByCategoryYearDescFiltered(categoryId: Long, yearMin: Int, yearMax: Int): PagingSource<Int, MovieEntity>

    @Query(
        "SELECT * FROM movies " +
            "ORDER BY name COLLATE NOCASE ASC, streamId ASC"
    )
    fun pagingAllAz(): PagingSource<Int, MovieEntity>

    @Query(
        "SELECT * FROM movies " +
            "WHERE (:yearMin IS NULL OR year >= :yearMin) " +
            "AND (:yearMax IS NULL OR year <= :yearMax) " +
            "ORDER BY name COLLATE NOCASE ASC, streamId ASC"
    )
    fun pagingAllAzFiltered(yearMin: Int, yearMax: Int): PagingSource<Int, MovieEntity>

    @Query(
        "SELECT * FROM movies " +
            "ORDER BY COALESCE(updatedAtEpoch, 0) DESC, name COLLATE NOCASE ASC, streamId ASC"
    )
    fun pagingAllRecent(): PagingSource<Int, MovieEntity>

    @Query(
        "SELECT * FROM movies " +
            "WHERE (:yearMin IS NULL OR year >= :yearMin) " +
            "AND (:yearMax IS NULL OR year <= :yearMax) " +
            "ORDER BY COALESCE(updatedAtEpoch, 0) DESC, name COLLATE NOCASE ASC, streamId ASC"
    )
    fun pagingAllRecentFiltered(yearMin: Int, yearMax: Int): PagingSource<Int, MovieEntity>

    @Query(
        "SELECT * FROM movies " +
            "ORDER BY COALESCE(year, 0) DESC, name COLLATE NOCASE ASC, streamId ASC"
    )
    fun pagingAllYearDesc(): PagingSource<Int, MovieEntity>

    @Query(
        "SELECT * FROM movies " +
            "WHERE (:yearMin IS NULL OR year >= :yearMin) " +
            "AND (:yearMax IS NULL OR year <= :yearMax) " +
            "ORDER BY COALESCE(year, 0) DESC, name COLLATE NOCASE ASC, streamId ASC"
    )
    fun pagingAllYearDescFiltered(yearMin: Int, yearMax: Int): PagingSource<Int, MovieEntity>

    /**
     * Returns any one non-null poster, with no order, so which row supplies it is not fixed; an
     * empty string is not excluded.
     */
    @Query("SELECT posterUrl FROM movies WHERE categoryId = :categoryId AND posterUrl IS NOT NULL LIMIT 1")
    suspend fun samplePosterByCategory(categoryId: Long): String?

    @Query(
        "SELECT movies.* FROM movies " +
            "JOIN movies_fts ON movies.streamId = movies_fts.rowid " +
            "WHERE movies_fts MATCH :query " +
            "ORDER BY movies.name COLLATE NOCASE ASC"
    )
    /**
     * query is full-text MATCH syntax, and a malformed expression makes SQLite raise an error. The
     * join needs each movies_fts rowid to equal the row's streamId.
     */
    fun searchPaging(query: String): PagingSource<Int, MovieEntity>

    @Query(
        "SELECT movies.* FROM movies " +
            "JOIN movies_fts ON movies.streamId = movies_fts.rowid " +
            "WHERE movies_fts MATCH :query " +
            "AND (:yearMin IS NULL OR movies.year >= :yearMin) " +
            "AND (:yearMax IS NULL OR movies.year <= :yearMax) " +
            "ORDER BY movies.name COLLATE NOCASE ASC"
    )
    fun searchPagingFiltered(query: String, yearMin: Int, yearMax: Int): PagingSource<Int, MovieEntity>

    /**
     * Returns the number of deleted rows; every row whose categoryId is in the list stays.
     */
    @Query("DELETE FROM movies WHERE categoryId NOT IN (:categoryIds)")
    suspend fun clearExceptCategories(categoryIds: List<Long>): Int

    /**
     * SQLite ranks NULL lowest, so with DESC any null lastWatchedAtEpoch comes after all set
     * values.
     */
    @Query(
        "SELECT * FROM movies ORDER BY lastWatchedAtEpoch DESC, updatedAtEpoch DESC LIMIT :limit"
    )
    suspend fun recentAllLimit(limit: Int): List<MovieEntity>

    @Query(
        "SELECT * FROM movies WHERE categoryId = :categoryId " +
            "ORDER BY lastWatchedAtEpoch DESC, updatedAtEpoch DESC LIMIT :limit"
    )
    suspend fun recentByCategoryLimit(categoryId: Long, limit: Int): List<MovieEntity>

    @Query(
        "SELECT * FROM movies ORDER BY updatedAtEpoch DESC, name COLLATE NOCASE ASC LIMIT :limit"
    )
    suspend fun updatedAllLimit(limit: Int): List<MovieEntity>

    @Query(
        "SELECT * FROM movies WHERE year IS NOT NULL ORDER BY year DESC, name COLLATE NOCASE ASC LIMIT :limit"
    )
    suspend fun newestYearLimit(limit: Int): List<MovieEntity>

    /**
     * Both bounds are inclusive; fromYear greater than toYear returns nothing.
     */
    @Query(
        "SELECT * FROM movies WHERE year IS NOT NULL AND year BETWEEN :fromYear AND :toYear " +
            "ORDER BY year DESC, name COLLATE NOCASE ASC LIMIT :limit"
    )
    suspend fun byYearRangeLimit(fromYear: Int, toYear: Int, limit: Int): List<MovieEntity>

    @Query(
        "SELECT * FROM movies WHERE year IS NOT NULL AND year = :year " +
            "ORDER BY name COLLATE NOCASE ASC LIMIT :limit"
    )
    suspend fun byYearLimit(year: Int, limit: Int): List<MovieEntity>

    /**
     * Years ≤ 1900 are left out, so years {2021, 2021, 0, 1999} give [2021, 1999].
     */
    @Query(
        "SELECT DISTINCT year FROM movies WHERE year IS NOT NULL AND year > 1900 " +
            "ORDER BY year DESC LIMIT :limit"
    )
    suspend fun distinctYears(limit: Int): List<Int>

    @Query(
        "SELECT * FROM movies ORDER BY name COLLATE NOCASE ASC LIMIT :limit"
    )
    suspend fun azAllLimit(limit: Int): List<MovieEntity>

    /**
     * When several rows share the tmdbId, the most recently updated one is returned.
     */
    @Query(
        "SELECT * FROM movies WHERE tmdbId = :tmdbId ORDER BY updatedAtEpoch DESC LIMIT 1"
    )
    suspend fun byTmdbId(tmdbId: Long): MovieEntity?

    @Query(
        "SELECT * FROM movies ORDER BY rating DESC, name COLLATE NOCASE ASC LIMIT :limit"
    )
    /**
     * No COALESCE here, so null ratings land after every rated row under DESC.
     */
    suspend fun topRatedLimit(limit: Int): List<MovieEntity>

    /**
     * A null year matches any year; the title must equal normalizedTitle exactly.
     */
    @Query(
        "SELECT * FROM movies WHERE normalizedTitle = :normalizedTitle " +
            "AND (:year IS NULL OR year = :year) ORDER BY updatedAtEpoch DESC LIMIT :limit"
    )
    suspend fun variantsByNormalizedTitle(normalizedTitle: String, year: Int?, limit: Int): List<MovieEntity>

    @Query(
        "SELECT movies.* FROM movies JOIN movies_fts ON movies.streamId = movies_fts.rowid " +
            "WHERE movies_fts MATCH :query ORDER BY movies.name COLLATE NOCASE ASC LIMIT 1"
    )
    suspend fun findFirstByFts(query: String): MovieEntity?

    @Query(
        "SELECT movies.* FROM movies JOIN movies_fts ON movies.streamId = movies_fts.rowid " +
            "WHERE movies_fts MATCH :query ORDER BY movies.updatedAtEpoch DESC, movies.name COLLATE NOCASE ASC LIMIT :limit"
    )
    /**
     * Same MATCH rules as searchPaging, but newest updates come first and the list is capped at
     * limit.
     */
    suspend fun searchProviderSnapshotFts(query: String, limit: Int): List<MovieEntity>

    /**
     * query is used as the whole LIKE pattern, with backslash as the escape, so the caller adds
     * the wildcards and escapes literal % or _, e.g. "heat\_2%".
     */
    @Query(
        "SELECT * FROM movies WHERE normalizedTitle LIKE :query ESCAPE '\\' " +
            "OR mirrorTitle LIKE :query ESCAPE '\\' " +
            "ORDER BY updatedAtEpoch DESC, name COLLATE NOCASE ASC LIMIT :limit"
    )
    suspend fun searchProviderSnapshot(query: String, limit: Int): List<MovieEntity>

    /**
     * query is wrapped in % on both sides, and any % or _ inside it still act as wildcards.
     */
    @Query(
        "SELECT * FROM movies WHERE name LIKE '%' || :query || '%' " +
            "ORDER BY name COLLATE NOCASE ASC LIMIT :limit"
    )
    suspend fun searchByTitle(query: String, limit: Int): List<MovieEntity>

    @Query("SELECT * FROM movies WHERE normalizedTitle = :key")
    suspend fun matchByTitleKey(key: String): List<MovieEntity>

    /** The caller supplies the LIKE pattern, e.g. "heat%". */
    @Query("SELECT * FROM movies WHERE normalizedTitle LIKE :pattern")
    suspend fun matchByTitlePrefix(pattern: String): List<MovieEntity>

    /**
     * Padding both sides with spaces makes the word match only whole: " heat 2 " fits "% heat %",
     * but " heated " does not.
     */
    @Query("SELECT * FROM movies WHERE (' ' || normalizedTitle || ' ') LIKE '% ' || :word || ' %'")
    suspend fun matchByTitleWord(word: String): List<MovieEntity>

    /** A null category lists every row. */
    @Query(
        "SELECT * FROM movies WHERE (:categoryId IS NULL OR categoryId = :categoryId) " +
            "ORDER BY name COLLATE NOCASE ASC LIMIT :limit"
    )
    /**
     * The Flow emits again whenever the movies table changes.
     */
    fun observePagedByCategory(categoryId: Long?, limit: Int): Flow<List<MovieEntity>>

    @Query("SELECT * FROM movies WHERE isFavorite = 1 ORDER BY name COLLATE NOCASE ASC")
    fun observeFavorites(): Flow<List<MovieEntity>>

    @Query("UPDATE movies SET isFavorite = :value WHERE streamId = :id")
    suspend fun setFavorite(id: Long, value: Boolean)

    /**
     * Compares updatedAt, not updatedAtEpoch, and returns the count deleted; a null updatedAt
     * never passes the comparison.
     */
    @Query("DELETE FROM movies WHERE updatedAt < :cutoff")
    suspend fun deleteOlderThan(cutoff: Long): Int
}

/** Rows whose normalized title holds any of [words] as a whole word, each row once. */
suspend fun MovieDao.matchTitleWords(words: List<String>): List<MovieEntity> =
    words.flatMap { matchByTitleWord(it) }.distinctBy { it.streamId }
