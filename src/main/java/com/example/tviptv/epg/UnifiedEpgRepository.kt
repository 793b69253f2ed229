/*
 * Resolves EPG listings for a live stream by trying, in order, a per-profile mapping, the
 * provider's short EPG, the provider's own EPG channel data, a remembered automatic match, and
 * finally external sources ranked by channel-name similarity. Mappings are keyed by active
 * profile, provider key and stream id, so every mapping read or write first awaits the active
 * profile id. Short EPG is fetched from the Xtream repository and cached in the EPG database as
 * one document per stream, and a source-state row decides when it is fetched again. The remaining
 * methods edit mappings, hand refreshes to EpgImporter and build a localized status line from
 * source states and mappings.
 */
package com.example.tviptv.epg

import android.content.Context
import androidx.room.withTransaction
import com.example.tviptv.R
import com.example.tviptv.ServiceLocator
import com.example.tviptv.db.CatalogDatabase
import com.example.tviptv.localization.uiText
import com.example.tviptv.prefs.XtreamCreds
import com.example.tviptv.profiles.ProfilesStore
import com.example.tviptv.xtream.EpgListing
import com.example.tviptv.xtream.EpgTimeFormatter
import java.text.DateFormat
import java.time.Instant
import java.time.ZoneId
import java.util.Date
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext

class UnifiedEpgRepository(
    context: Context,
    private val creds: XtreamCreds,
) {
    companion object {
        /**
         * Score cutoff for the provider-name fallback and for external auto matches; a score of
         * exactly 0.82 passes, because both checks accept equality.
         */
        private const val AUTO_MATCH_THRESHOLD = 0.82
        /**
         * Order in which external sources are tried for automatic matching; MOJTV is not listed,
         * so its channels are only reached through stored mappings.
         */
        private val AUTO_SOURCE_ORDER = listOf(EpgSource.EPG_SHARE, EpgSource.GLOBE_TV, EpgSource.TV_PROFIL)
        /**
         * Minimum number of entries requested from the short EPG, so the cache holds 48 items even
         * when a caller asks for fewer.
         */
        private const val PROVIDER_SHORT_CACHE_LIMIT = 48
        /**
         * One hour; a failed or otherwise unsuccessful short EPG attempt is not repeated inside
         * this window.
         */
        private const val PROVIDER_SHORT_RETRY_MS = 60 * 60_000L
        /**
         * Two hours, used as the end time when a short EPG entry has no usable end and no later
         * entry follows it.
         */
        private const val DEFAULT_PROGRAM_DURATION_MS = 2 * 60 * 60_000L

        /**
         * One source id shared by all streams of this provider; the per-stream document id below
         * lets one stream's rows be cleared without touching the others.
         */
        private fun providerShortSourceId(providerKey: String): String = "provider-short:$providerKey"

        private fun providerShortDocumentId(providerKey: String, streamId: Long): String =
            "provider-short:$providerKey:$streamId"
    }

    private val appContext = context.applicationContext
    private val db = EpgDatabase.get(appContext)
    private val catalogDb = CatalogDatabase.get(appContext)
    private val importer = EpgImporter(appContext)
    /**
     * Scopes mappings and short EPG ids to these credentials, so two providers with the same
     * stream id do not collide.
     */
    private val providerKey: String = EpgImporter.providerKey(creds)
    private val providerSourceId = EpgImporter.providerSourceId(providerKey)
    /**
     * Lazy, so the Xtream repository is only obtained once a short EPG fetch is actually needed.
     */
    private val xtream by lazy { ServiceLocator.getXtreamRepository(appContext, creds) }

    suspend fun listings(streamId: Long, channelName: String, limit: Int = 48): List<EpgListing> = withContext(Dispatchers.IO) {
        // Non-positive stream ids return at once, without reading the profile or the database.
        if (streamId <= 0L) return@withContext emptyList()
        val profileId = ProfilesStore.activeProfileIdFlow(appContext).first()
        val mapping = db.mappingDao().get(profileId, providerKey, streamId)
        // DISABLED suppresses every source, including the provider's own EPG.
        if (mapping?.mode == "DISABLED") {
            return@withContext emptyList()
        }

        // A manual mapping's result is returned even when empty; no fallback to other sources
        // follows.
        if (mapping?.mode == "MANUAL") {
            return@withContext listingsForMapping(mapping, limit, refreshMojTv = true)
        }

        val providerShort = providerShortListings(streamId, limit)
        if (providerShort.isNotEmpty()) return@withContext providerShort

        // Provider-supplied EPG channel id first, otherwise the closest provider channel by name
        // when it scores as high as an automatic external match must.
        val epgChannelId = catalogDb.liveDao().epgChannelId(streamId).orEmpty().trim()
        val direct = if (epgChannelId.isNotBlank()) {
            programs(providerSourceId, epgChannelId, limit)
        } else {
            // With no EPG channel id, the provider's channel list is searched by name and the top
            // candidate is used only if it reaches the threshold.
            bestMatch(providerSourceId, channelName)?.takeIf { it.score >= AUTO_MATCH_THRESHOLD }
                ?.let { programs(it.sourceId, it.channelId, limit) }
        }.orEmpty()
        if (direct.isNotEmpty()) return@withContext direct

        // Only an AUTO row that carries a source and channel, stored by the loop below, is reused
        // here; rows written by setAutomatic skip straight to the external search.
        if (mapping?.mode == "AUTO" &&
            !mapping.sourceId.isNullOrBlank() &&
            !mapping.channelId.isNullOrBlank()
        ) {
            val cached = listingsForMapping(mapping, limit, refreshMojTv = false)
            if (cached.isNotEmpty()) return@withContext cached
        }

        // Fall back to external sources and remember the first confident match.
        for (source in AUTO_SOURCE_ORDER) {
            val best = bestMatch(source.id, channelName) ?: continue
            // Equivalent to score >= threshold; a confident match with no upcoming programs moves
            // on to the next source.
            if (!(best.score < AUTO_MATCH_THRESHOLD) && source != EpgSource.MOJTV) {
                val found = programs(best.sourceId, best.channelId, limit)
                if (found.isNotEmpty()) {
                    // The match is remembered only once it has produced programs, so later calls
                    // reach it at the cached-mapping step.
                    db.mappingDao().upsert(
                        EpgMappingEntity(
                            profileId = profileId,
                            providerKey = providerKey,
                            streamId = streamId,
                            providerChannelName = channelName,
                            mode = "AUTO",
                            sourceId = best.sourceId,
                            channelId = best.channelId,
                            channelName = best.displayName,
                        ),
                    )
                    return@withContext found
                }
            }
        }

        emptyList()
    }

    /**
     * Candidates for the picker: a non-blank normalized query searches, otherwise the first rows
     * of the source are listed, and ranking uses the query or else the provider channel name.
     */
    suspend fun suggestions(
        source: EpgSource,
        providerChannelName: String,
        query: String = "",
        limit: Int = 120,
        refreshIfEmpty: Boolean = true,
    ): List<EpgChannelCandidate> = withContext(Dispatchers.IO) {
        val normalizedQuery = EpgMatcher.normalize(query)
        suspend fun loadRows() = if (normalizedQuery.isNotBlank()) {
            db.channelDao().search(source.id, normalizedQuery, limit)
        } else {
            db.channelDao().list(source.id, limit)
        }
        var rows = loadRows()
        // An empty source is refreshed at most once per call, without force, and then queried
        // again.
        if (rows.isEmpty() && refreshIfEmpty) {
            importer.refreshSource(source, creds, false)
            rows = loadRows()
        }
        EpgMatcher.rank(query.ifBlank { providerChannelName }, rows).take(limit)
    }

    suspend fun refreshSource(source: EpgSource, force: Boolean = true): EpgRefreshReport =
        importer.refreshSource(source, creds, force)

    suspend fun refreshAll(force: Boolean = false): EpgRefreshReport =
        importer.refreshAll(creds, force)

    suspend fun currentMapping(streamId: Long): EpgMappingEntity? {
        val profileId = ProfilesStore.activeProfileIdFlow(appContext).first()
        return db.mappingDao().get(profileId, providerKey, streamId)
    }

    /**
     * Stores a MANUAL mapping; for a MOJTV candidate the channel's programs are fetched right
     * away.
     */
    suspend fun saveManualMapping(streamId: Long, providerChannelName: String, candidate: EpgChannelCandidate) {
        val profileId = ProfilesStore.activeProfileIdFlow(appContext).first()
        db.mappingDao().upsert(
            EpgMappingEntity(
                profileId = profileId,
                providerKey = providerKey,
                streamId = streamId,
                providerChannelName = providerChannelName,
                mode = "MANUAL",
                sourceId = candidate.sourceId,
                channelId = candidate.channelId,
                channelName = candidate.displayName,
            ),
        )
        if (candidate.sourceId == EpgSource.MOJTV.id) {
            importer.refreshMojTvChannel(candidate.channelId, candidate.displayName)
        }
    }

    /**
     * Stores AUTO with no source or channel passed, so the next listings call runs the full
     * matching again.
     */
    suspend fun setAutomatic(streamId: Long, providerChannelName: String) {
        val profileId = ProfilesStore.activeProfileIdFlow(appContext).first()
        db.mappingDao().upsert(
            EpgMappingEntity(
                profileId = profileId,
                providerKey = providerKey,
                streamId = streamId,
                providerChannelName = providerChannelName,
                mode = "AUTO",
            ),
        )
    }

    suspend fun setDisabled(streamId: Long, providerChannelName: String) {
        val profileId = ProfilesStore.activeProfileIdFlow(appContext).first()
        db.mappingDao().upsert(
            EpgMappingEntity(
                profileId = profileId,
                providerKey = providerKey,
                streamId = streamId,
                providerChannelName = providerChannelName,
                mode = "DISABLED",
            ),
        )
    }

    /**
     * Without a row the stream is treated as unmapped, which follows the same path as a bare AUTO
     * mapping.
     */
    suspend fun deleteMapping(streamId: Long) {
        val profileId = ProfilesStore.activeProfileIdFlow(appContext).first()
        db.mappingDao().delete(profileId, providerKey, streamId)
    }

    suspend fun mappings(): List<EpgMappingEntity> {
        val profileId = ProfilesStore.activeProfileIdFlow(appContext).first()
        return db.mappingDao().list(profileId, providerKey)
    }

    /**
     * Builds the status line from source states that belong to this provider or to a known
     * EpgSource, plus the active profile's mappings.
     */
    suspend fun statusSummary(): String = withContext(Dispatchers.IO) {
        val sourceIds = EpgSource.entries.map { it.id }.toSet()
        val states = db.sourceStateDao().list()
        val relevant = states.filter { it.sourceId == providerSourceId || it.sourceId in sourceIds }
        // Latest success across those states; 0 when none exists, which shows the localized
        // "never" text.
        val lastSuccess = relevant.maxOfOrNull { it.lastSuccessAt } ?: 0L
        val okSourceCount = relevant.asSequence()
            .filter { it.lastSuccessAt > 0L && it.lastError.isNullOrBlank() }
            .map { it.sourceId }
            .distinct()
            .count()
        // Every state row with an error counts, e.g. three rows with one error append the
        // pending-retry text for 1.
        val pendingCount = relevant.count { it.lastError.isNullOrBlank().not() }
        val profileId = ProfilesStore.activeProfileIdFlow(appContext).first()
        val profileMappings = db.mappingDao().list(profileId, providerKey)
        val manual = profileMappings.count { it.mode == "MANUAL" }
        // AUTO rows without a channel id are placeholders from setAutomatic and are not counted.
        val auto = profileMappings.count { it.mode == "AUTO" && !it.channelId.isNullOrBlank() }
        val ts = if (lastSuccess > 0L) {
            DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(Date(lastSuccess))
        } else {
            uiText(appContext, R.string.runtime_never)
        }
        val base = uiText(appContext, R.string.runtime_epg_status_summary, ts, okSourceCount, manual, auto)
        if (pendingCount > 0) {
            "$base • ${uiText(appContext, R.string.runtime_pending_retry_value, pendingCount)}"
        } else {
            base
        }
    }

    private suspend fun listingsForMapping(
        mapping: EpgMappingEntity,
        limit: Int,
        refreshMojTv: Boolean,
    ): List<EpgListing> {
        val sourceId = mapping.sourceId ?: return emptyList()
        val channelId = mapping.channelId ?: return emptyList()
        val cached = programs(sourceId, channelId, limit)
        // Returns the cached rows when there are any, when refresh is off, or when the source is
        // not MOJTV; only an empty MOJTV result triggers a fetch and a second read.
        if (cached.isNotEmpty() || !refreshMojTv || sourceId != EpgSource.MOJTV.id) return cached
        importer.refreshMojTvChannel(channelId, mapping.channelName ?: mapping.providerChannelName)
        return programs(sourceId, channelId, limit)
    }

    /**
     * Serves the per-stream short EPG from the database and refetches it only when neither the
     * same-day success rule nor the retry window applies.
     */
    private suspend fun providerShortListings(streamId: Long, limit: Int): List<EpgListing> {
        val now = System.currentTimeMillis()
        // Keeps the read between 1 and 200 rows, e.g. 0 becomes 1 and 500 becomes 200.
        val safeLimit = limit.coerceIn(1, 200)
        val sourceId = providerShortSourceId(providerKey)
        val documentId = providerShortDocumentId(providerKey, streamId)
        val channelId = streamId.toString()
        val cachedState = db.sourceStateDao().get(documentId)
        val cached = programs(sourceId, channelId, safeLimit)
        // Refetch at most once per local day, and not again within the retry window after an attempt.
        if (cachedState != null && isSameLocalDay(cachedState.lastSuccessAt, now)) {
            return cached
        }
        // A negative difference, such as after the clock moves back, falls outside the window;
        // e.g. an attempt at 10:00 blocks calls until 11:00.
        if (cachedState != null && now - cachedState.lastAttemptAt in 0 until PROVIDER_SHORT_RETRY_MS) {
            return cached
        }

        // On failure the attempt time and an error of at most 180 characters are stored, earlier
        // success fields are kept, and the stale cache is returned.
        val fetched = runCatching {
            xtream.shortEpg(streamId, maxOf(safeLimit, PROVIDER_SHORT_CACHE_LIMIT))
        }.getOrElse {
            db.sourceStateDao().upsert(
                (cachedState ?: EpgSourceStateEntity(documentId, sourceId)).copy(
                    lastAttemptAt = now,
                    lastError = it.message?.take(180) ?: it::class.java.simpleName,
                ),
            )
            return cached
        }

        val programs = providerShortProgramRows(
            sourceId = sourceId,
            documentId = documentId,
            channelId = channelId,
            listings = fetched,
        )
        // Clearing and inserting in one transaction means readers see either the old rows or the
        // new ones, never an empty gap.
        db.withTransaction {
            db.programDao().clearDocument(sourceId, documentId)
            if (programs.isNotEmpty()) db.programDao().upsertAll(programs)
            db.sourceStateDao().upsert(
                EpgSourceStateEntity(
                    documentId,
                    sourceId,
                    lastAttemptAt = now,
                    lastSuccessAt = now,
                    lastError = null,
                    channelCount = if (programs.isNotEmpty()) 1 else 0,
                    programCount = programs.size,
                ),
            )
        }
        // Returns the fetched listings themselves, not the filtered rows that were stored.
        return fetched.take(safeLimit)
    }

    private fun providerShortProgramRows(
        sourceId: String,
        documentId: String,
        channelId: String,
        listings: List<EpgListing>,
    ): List<EpgProgramEntity> {
        // Entries without a parseable start are dropped, and the rest are sorted by start so that
        // each one's successor is the next start.
        val timedListings = listings.mapNotNull { listing ->
            EpgTimeFormatter.startMs(listing)?.let { listing to it }
        }.sortedBy { it.second }
        return timedListings.mapIndexedNotNull { index, (listing, startMs) ->
            val nextStartMs = timedListings.getOrNull(index + 1)?.second
            // End is the entry's own end if after its start, else the next start, else start plus
            // two hours; e.g. start 20:00, no end, next 21:30 gives 21:30.
            val endMs = EpgTimeFormatter.endMs(listing)
                ?.takeIf { it > startMs }
                ?: nextStartMs?.takeIf { it > startMs }
                ?: (startMs + DEFAULT_PROGRAM_DURATION_MS)
            val title = listing.title?.trim().orEmpty()
            // Entries with a blank title are skipped.
            if (title.isBlank() || endMs <= startMs) return@mapIndexedNotNull null
            EpgProgramEntity(
                sourceId = sourceId,
                documentId = documentId,
                channelId = channelId,
                startMs = startMs,
                endMs = endMs,
                title = title,
                description = listing.description?.trim()?.takeIf { it.isNotBlank() },
            )
        }
    }

    private fun isSameLocalDay(firstMs: Long, secondMs: Long): Boolean {
        // A non-positive time means no success was recorded, so it never counts as today.
        if (firstMs <= 0L || secondMs <= 0L) return false
        // Uses the device's current time zone, so the daily refetch follows local midnight.
        val zone = ZoneId.systemDefault()
        val first = Instant.ofEpochMilli(firstMs).atZone(zone).toLocalDate()
        val second = Instant.ofEpochMilli(secondMs).atZone(zone).toLocalDate()
        return first == second
    }

    /**
     * Reads programs from two hours ago to nine days ahead, at most 200, and turns millisecond
     * times into the second-based timestamps of EpgListing.
     */
    private suspend fun programs(sourceId: String, channelId: String, limit: Int): List<EpgListing> {
        val now = System.currentTimeMillis()
        return db.programDao().listings(
            sourceId = sourceId,
            channelId = channelId,
            fromMs = now - 2 * 60 * 60_000L,
            toMs = now + 9 * 24 * 60 * 60_000L,
            limit = limit.coerceIn(1, 200),
        ).map { program ->
            EpgListing(
                title = program.title,
                description = program.description,
                startTimestamp = program.startMs / 1000L,
                stopTimestamp = program.endMs / 1000L,
            )
        }
    }

    /**
     * Searches up to 180 channels by normalized name; a blank name or no hits falls back to the
     * first 2000 channels, and the best-ranked candidate or null is returned.
     */
    private suspend fun bestMatch(sourceId: String, providerChannelName: String): EpgChannelCandidate? {
        val normalized = EpgMatcher.normalize(providerChannelName)
        val rows = if (normalized.isNotBlank()) {
            db.channelDao().search(sourceId, normalized, 180)
        } else {
            emptyList()
        }.ifEmpty { db.channelDao().list(sourceId, 2000) }
        return EpgMatcher.rank(providerChannelName, rows).firstOrNull()
    }
}
