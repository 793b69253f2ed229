/*
 * Defines the row types of the guide database and two in-memory results. Mappings are keyed by
 * profile, provider account and stream. Guide channels are keyed by source and channel id,
 * programmes by source, channel and start time, and download state by documentId. A programme's
 * documentId links it to the download that wrote it, so that download can clear and rewrite only
 * its own rows. A state row with lastSuccessAt of 0 has never succeeded, so it never counts as
 * fresh.
 */
package com.example.tviptv.epg

import androidx.room.Entity
import androidx.room.Index

/**
 * How one provider channel of a profile finds its guide: "AUTO" (found by name, [sourceId] and
 * [channelId] set once a match is remembered), "MANUAL" (picked in the mapping screen) or "DISABLED".
 * A plain data class, so backups can write and read it as JSON.
 */
@Entity(tableName = "epg_mappings", primaryKeys = ["profileId", "providerKey", "streamId"])
data class EpgMappingEntity(
    val profileId: String,
    val providerKey: String,
    val streamId: Long,
    val providerChannelName: String,
    val mode: String,
    val sourceId: String? = null,
    val channelId: String? = null,
    val channelName: String? = null,
)

/** A guide channel of one source; [normalizedName] is [EpgMatcher.normalize] of [displayName]. */
@Entity(
    tableName = "epg_channels",
    primaryKeys = ["sourceId", "channelId"],
    indices = [Index(value = ["sourceId", "normalizedName"])],
)
/**
 * The (sourceId, normalizedName) index serves name searches that are limited to one source.
 */
data class EpgChannelEntity(
    val sourceId: String,
    val channelId: String,
    val displayName: String,
    val normalizedName: String,
)

/** One programme; [documentId] names the download it came from, so that one can be replaced alone. */
@Entity(
    tableName = "epg_programs",
    primaryKeys = ["sourceId", "channelId", "startMs"],
    indices = [Index(value = ["sourceId", "documentId"])],
)
/**
 * Because startMs is part of the key, a second programme on the same channel and start time
 * replaces the first under REPLACE. That holds even if another document of the source wrote the
 * first one, and the row then carries the new documentId.
 */
data class EpgProgramEntity(
    val sourceId: String,
    val documentId: String,
    val channelId: String,
    val startMs: Long,
    val endMs: Long,
    val title: String,
    val description: String? = null,
)

/** Last attempt and success of one download (a whole source, or one channel of it). */
@Entity(tableName = "epg_source_state", primaryKeys = ["documentId"])
data class EpgSourceStateEntity(
    val documentId: String,
    val sourceId: String,
    val lastAttemptAt: Long = 0L,
    val lastSuccessAt: Long = 0L,
    val lastError: String? = null,
    val channelCount: Int = 0,
    val programCount: Int = 0,
)

/**
 * Not a Room entity and not in the database's entity list, so it only ever lives in memory.
 */
data class EpgChannelCandidate(
    val sourceId: String,
    val channelId: String,
    val displayName: String,
    val score: Double,
)

/** What one refresh did: documents refreshed, skipped as fresh, and failed with their error. */
data class EpgRefreshReport(
    val refreshed: List<String> = emptyList(),
    val skipped: List<String> = emptyList(),
    val errors: Map<String, String> = emptyMap(),
    val channelCount: Int = 0,
    val programCount: Int = 0,
) {
    // Joins two reports: the lists are concatenated and the counts added. In errors, a key present
    // in both keeps the value from other. refreshAll relies on this to fold the report of every
    // source into one.
    operator fun plus(other: EpgRefreshReport) = EpgRefreshReport(
        refreshed + other.refreshed,
        skipped + other.skipped,
        errors + other.errors,
        channelCount + other.channelCount,
        programCount + other.programCount,
    )
}
