/*
 * Declares the Room tables for the catalog: categories, live channels, movies and series with
 * their full-text indexes, episodes, cloud rail data, key-value metadata and recent searches. It
 * also declares plain row classes that queries map columns into. Movie and series rows can be
 * built from either a provider listing or a cloud catalog entry through @Ignore secondary
 * constructors, which fill the same columns from different inputs. Getter-only aliases such as
 * poster, cover and logoUrl have no backing field and add no columns. The FTS tables take their
 * text from movies and series, so their column names must stay equal to those tables' names.
 */
package com.example.tviptv.db

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Fts4
import androidx.room.Ignore
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * The composite key lets the same categoryId exist once per CatalogType value, as separate rows.
 */
@Entity(tableName = "categories", primaryKeys = ["type", "categoryId"])
data class CategoryEntity(
    val type: CatalogType,
    val categoryId: Long,
    val name: String,
    val updatedAt: Long = 0L
)

/**
 * The categoryId index covers filtering channels by category.
 */
@Entity(tableName = "live_channels", indices = [Index("categoryId")])
data class LiveChannelEntity(
    @PrimaryKey val streamId: Long,
    val categoryId: Long,
    val name: String,
    val streamIcon: String?,
    val epgChannelId: String?,
    val isFavorite: Boolean = false
) {
    /**
     * A getter with no backing field, so Room maps no column for it. It always reads streamIcon.
     */
    val logoUrl: String? get() = streamIcon
}

@Entity(tableName = "movies", indices = [Index("categoryId"), Index("normalizedTitle"), Index("tmdbId")])
data class MovieEntity(
    @PrimaryKey val streamId: Long,
    val categoryId: Long,
    val name: String,
    val posterUrl: String? = null,
    val year: Int? = null,
    val tmdbId: Long? = null,
    @ColumnInfo(name = "plot") val overview: String? = null,
    val rating: Double? = null,
    val backdropUrl: String? = null,
    val metadataUpdatedAt: Long? = null,
    val updatedAt: Long = 0L,
    val updatedAtEpoch: Long? = null,
    val lastWatchedAtEpoch: Long? = null,
    val normalizedTitle: String = "",
    val mirrorTitle: String? = null,
    val orderIndex: Int? = null,
    val isAdeaCloud: Boolean = false,
    val adeaRailKey: String? = null,
    val cloudRank: Int? = null,
    val addedAt: Long? = null,
    val containerExt: String? = null,
    val providerTitle: String? = null,
    val categoryName: String? = null,
    val isFavorite: Boolean = false
) {
    /** Built from a provider stream; [addedAt] already holds milliseconds. */
    @Ignore
    constructor(
        streamId: Long,
        categoryId: Long,
        name: String,
        rawName: String,
        normalizedName: String,
        streamIcon: String?,
        tmdbId: Long?,
        addedAt: Long?,
        containerExtension: String?,
        year: Int?,
        rating: Double?,
        syncedAt: Long
    ) : this(
        streamId = streamId, categoryId = categoryId, name = name, posterUrl = streamIcon, year = year,
        tmdbId = tmdbId, rating = rating, updatedAt = syncedAt, updatedAtEpoch = addedAt ?: syncedAt,
        normalizedTitle = normalizedName, addedAt = addedAt, containerExt = containerExtension,
        providerTitle = rawName
    )

    /** Built from a cloud catalog index entry. */
    @Ignore
    constructor(
        streamId: Long,
        categoryId: Long,
        title: String,
        providerTitle: String,
        normalizedTitle: String,
        poster: String?,
        tmdbId: Long?,
        addedAt: Long?,
        containerExt: String?,
        year: Int?,
        plot: String?,
        rating: Double?,
        backdrop: String?,
        metaFetchedAt: Long?,
        updatedAt: Long
    ) : this(
        streamId = streamId, categoryId = categoryId, name = title, posterUrl = poster, year = year,
        tmdbId = tmdbId, overview = plot, rating = rating, backdropUrl = backdrop,
        metadataUpdatedAt = metaFetchedAt, updatedAt = updatedAt, updatedAtEpoch = addedAt ?: updatedAt,
        normalizedTitle = normalizedTitle, addedAt = addedAt, containerExt = containerExt,
        providerTitle = providerTitle
    )

    /**
     * An alias for posterUrl, with no column of its own.
     */
    val poster: String? get() = posterUrl
}

/** Full-text index over the movie names; its rowid is the movie's streamId. */
@Fts4(contentEntity = MovieEntity::class)
@Entity(tableName = "movies_fts")
data class MovieFts(
    val name: String,
    val providerTitle: String?
)

/**
 * Mirrors the movies table, including the plot column name and the three indexes. The cloud
 * constructor writes the index time into addedAt and updatedAtEpoch but the write time into
 * updatedAt. For example, an index time of null with localUpdatedAt 5000 gives updatedAt 5000,
 * updatedAtEpoch 5000 and addedAt null. The provider form sets no rating, overview or backdrop.
 */
@Entity(tableName = "series", indices = [Index("categoryId"), Index("normalizedTitle"), Index("tmdbId")])
data class SeriesEntity(
    @PrimaryKey val seriesId: Long,
    val categoryId: Long,
    val name: String,
    val posterUrl: String? = null,
    val year: Int? = null,
    val tmdbId: Long? = null,
    @ColumnInfo(name = "plot") val overview: String? = null,
    val rating: Double? = null,
    val backdropUrl: String? = null,
    val metadataUpdatedAt: Long? = null,
    val updatedAt: Long = 0L,
    val updatedAtEpoch: Long? = null,
    val lastWatchedAtEpoch: Long? = null,
    val normalizedTitle: String = "",
    val mirrorTitle: String? = null,
    val orderIndex: Int? = null,
    val isAdeaCloud: Boolean = false,
    val adeaRailKey: String? = null,
    val cloudRank: Int? = null,
    val addedAt: Long? = null,
    val providerTitle: String? = null,
    val categoryName: String? = null,
    val isFavorite: Boolean = false
) {
    /** Built from a provider series entry; [addedAt] already holds milliseconds. */
    @Ignore
    constructor(
        seriesId: Long,
        categoryId: Long,
        name: String,
        rawName: String,
        normalizedName: String,
        cover: String?,
        tmdbId: Long?,
        addedAt: Long?,
        year: Int?,
        syncedAt: Long
    ) : this(
        seriesId = seriesId, categoryId = categoryId, name = name, posterUrl = cover, year = year,
        tmdbId = tmdbId, updatedAt = syncedAt, updatedAtEpoch = addedAt ?: syncedAt,
        normalizedTitle = normalizedName, addedAt = addedAt, providerTitle = rawName
    )

    /** Built from a cloud catalog index entry: [updatedAt] is the index added time, [localUpdatedAt] the write time. */
    @Ignore
    constructor(
        seriesId: Long,
        categoryId: Long,
        title: String,
        providerTitle: String,
        normalizedTitle: String,
        poster: String?,
        tmdbId: Long?,
        updatedAt: Long?,
        year: Int?,
        plot: String?,
        rating: Double?,
        backdrop: String?,
        metaFetchedAt: Long?,
        localUpdatedAt: Long
    ) : this(
        seriesId = seriesId, categoryId = categoryId, name = title, posterUrl = poster, year = year,
        tmdbId = tmdbId, overview = plot, rating = rating, backdropUrl = backdrop,
        metadataUpdatedAt = metaFetchedAt, updatedAt = localUpdatedAt,
        updatedAtEpoch = updatedAt ?: localUpdatedAt, normalizedTitle = normalizedTitle,
        addedAt = updatedAt, providerTitle = providerTitle
    )

    /**
     * Reads posterUrl and adds no column.
     */
    val cover: String? get() = posterUrl
}

/** Full-text index over the series names; its rowid is the series' seriesId. */
@Fts4(contentEntity = SeriesEntity::class)
@Entity(tableName = "series_fts")
data class SeriesFts(
    val name: String,
    val providerTitle: String?
)

/**
 * One row per key, so writing a key again targets the same row. Values are plain strings, so any
 * number or time must be encoded as text by the caller.
 */
@Entity(tableName = "catalog_meta")
data class CatalogMetaEntity(
    @PrimaryKey val key: String,
    val value: String
)

/**
 * The same canonicalKey may appear on several rails and under each mediaType, but only once per
 * rail. normalizedKey is stored in the normalizedTitle column, so queries use that name. The
 * getters below give other names without adding columns.
 */
@Entity(tableName = "cloud_catalog_titles", primaryKeys = ["mediaType", "railKey", "canonicalKey"])
data class CloudCatalogTitleEntity(
    val mediaType: String,
    val railKey: String,
    val canonicalKey: String,
    val sortOrder: Int,
    val title: String,
    @ColumnInfo(name = "normalizedTitle") val normalizedKey: String,
    val poster: String?,
    val backdrop: String?,
    val overview: String?,
    val year: Int?,
    val rating: Double?,
    val tmdbId: Long?,
    val imdbId: String?,
    val updatedAt: Long
) {
    val cloudId: String get() = canonicalKey
    val normalizedTitle: String get() = normalizedKey
    val posterUrl: String? get() = poster
    val backdropUrl: String? get() = backdrop
}

/** One provider title placed on a cloud discovery rail; [mediaId] is the movie streamId or the seriesId. */
@Entity(tableName = "discovery_rail_items", primaryKeys = ["mediaType", "railKey", "mediaId"])
data class DiscoveryRailItemEntity(
    val mediaType: String,
    val railKey: String,
    val mediaId: Long,
    val position: Int,
    val tmdbId: Long?,
    val updatedAt: Long
)

/**
 * Only an alias: it names the same class and adds no table.
 */
typealias DiscoveryRailEntity = DiscoveryRailItemEntity

/**
 * season is a Long, while episodeNum is a nullable Int. The seriesId index covers loading the
 * episodes of one series.
 */
@Entity(tableName = "episodes", indices = [Index("seriesId")])
data class EpisodeEntity(
    @PrimaryKey val episodeId: Long,
    val seriesId: Long,
    val season: Long,
    val episodeNum: Int?,
    val title: String?,
    val containerExt: String?
)

/**
 * The query text is the key, so each distinct string has one row. Matching is exact, so the same
 * words in a different case make a separate row.
 */
@Entity(tableName = "recent_searches")
data class RecentSearchEntity(
    @PrimaryKey val query: String,
    val lastUsedAt: Long
)

/**
 * Not an entity but a query result shape. Its poster property is filled from the posterUrl column.
 */
data class MovieLite(
    val streamId: Long,
    val name: String,
    @ColumnInfo(name = "posterUrl") val poster: String?
) {
    /**
     * Never null: a missing poster yields an empty string.
     */
    val posterUrl: String get() = poster.orEmpty()
}

data class SeriesLite(
    val seriesId: Long,
    val name: String,
    @ColumnInfo(name = "posterUrl") val poster: String?
) {
    val posterUrl: String get() = poster.orEmpty()
}

/**
 * Pairs a movie's streamId with its tmdbId, as read back by a query.
 */
data class MovieTmdbMatch(val streamId: Long, val tmdbId: Long)

/** A movie on a discovery rail, as the rail pager shows it. */
data class DiscoveryMovieRailRow(
    val movieId: Long,
    val displayTitle: String,
    val plot: String?,
    val posterUrl: String?,
    val rating: Double?,
    val releaseYearDisplay: String?
)

/**
 * Same shape as DiscoveryMovieRailRow, keyed by seriesId instead of movieId.
 */
data class DiscoverySeriesRailRow(
    val seriesId: Long,
    val displayTitle: String,
    val plot: String?,
    val posterUrl: String?,
    val rating: Double?,
    val releaseYearDisplay: String?
)
