/*
 * Talks to the cloud catalog API. waitForJobs polls server job ids until each one reaches a
 * terminal state or a deadline passes. The public sync entry points only log or return an error
 * Result and upload nothing. The private helpers fingerprint a catalog with SHA-256 and skip the
 * upload when the server's stored hash and item count already match. Otherwise they send a delta
 * request, and if that call throws they fall back to chunked full uploads. Their responses are
 * folded into SendResult.
 */
package com.example.tviptv.cloud

import android.content.Context
import android.util.Log
import com.example.tviptv.R
import com.example.tviptv.localization.uiText
import com.example.tviptv.prefs.XtreamCreds
import java.security.MessageDigest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

object CloudCatalogSyncer {
    private const val TAG = "CloudCatalogSyncer"
    private const val PREFS = "iptv_cloud_sync"
    private const val KEY_LAST_SYNC_MS = "last_sync_ms"

    /**
     * SupervisorJob keeps one failed child coroutine from cancelling its siblings. Dispatchers.IO
     * suits blocking network work.
     */
    private val backgroundScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Counters for one sync run. A non-null error marks the run as not ok.
     */
    data class Result(
        val moviesRead: Int = 0,
        val seriesRead: Int = 0,
        val accepted: Int = 0,
        val skippedSame: Int = 0,
        val added: Int = 0,
        val updated: Int = 0,
        val removed: Int = 0,
        val metadataQueued: Int = 0,
        val jobIds: List<String> = emptyList(),
        val error: String? = null
    ) {
        val totalRead: Int get() = moviesRead + seriesRead
        val ok: Boolean get() = error == null
    }

    /**
     * Per-media-type outcome with no error field. Failures inside the senders are logged, not
     * returned.
     */
    private data class SendResult(
        val accepted: Int = 0,
        val skippedSame: Int = 0,
        val added: Int = 0,
        val updated: Int = 0,
        val removed: Int = 0,
        val metadataQueued: Int = 0,
        val jobIds: List<String> = emptyList()
    )

    /**
     * Only logs. No work is launched, whatever force is.
     */
    fun startIfNeeded(context: Context, creds: XtreamCreds, force: Boolean = false) {
        Log.i(TAG, "Provider catalog upload disabled; skipping background catalog sync.")
    }

    fun startAfterXtreamSave(context: Context, creds: XtreamCreds) {
        Log.i(TAG, "Provider catalog upload disabled; using VPS discovery snapshot only.")
    }

    suspend fun waitForJobs(
        context: Context,
        jobIds: List<String>,
        timeoutMs: Long = 90_000L,
        pollMs: Long = 2_500L
    ): Boolean = withContext(Dispatchers.IO) {
        // Nothing to wait for, or the cloud is off: report success at once without a network call.
        if (jobIds.isEmpty() || !IptvCloudConfig.ENABLED) return@withContext true

        val api = IptvCloudClient.api(context.applicationContext)
        // Ids are trimmed and blank ones dropped. If every id is blank, pending starts empty, the
        // loop is skipped and the result is true.
        val ids = jobIds.map { it.trim() }.filter { it.isNotBlank() }
        val pending = ids.toMutableSet()
        // The timeout is floored at 5 s. For example, timeoutMs = 1000 still waits up to 5000 ms.
        val deadline = System.currentTimeMillis() + timeoutMs.coerceAtLeast(5_000L)

        while (pending.isNotEmpty() && System.currentTimeMillis() < deadline) {
            // Iterates over a copy, because pending is modified inside the loop.
            pending.toList().forEach { id ->
                val status = runCatching { api.catalogJob(IptvCloudConfig.APP_KEY, id).status }
                    .getOrNull()
                    ?.trim()
                    ?.lowercase()

                // A job in any terminal state is no longer waited for.
                if (status == "failed" || status == "finished" || status == "cancelled") {
                    pending.remove(id)
                }
            }

            if (pending.isNotEmpty()) {
                // The poll interval is clamped to 1–10 s. For example, 500 becomes 1000, while the
                // default 2500 is kept. The delay is skipped once nothing is pending. A failed
                // status call gives null, so that job stays pending until the next round.
                delay(pollMs.coerceIn(1_000L, 10_000L))
            }
        }

        // True only if every id reached failed, finished or cancelled before the deadline. A
        // failed job still counts as done.
        pending.isEmpty()
    }

    suspend fun syncIfNeeded(
        context: Context,
        creds: XtreamCreds?,
        force: Boolean = false
    ): Result {
        // Returns this error Result whatever the inputs are.
        return Result(error = context.uiText(R.string.runtime_provider_upload_disabled_discovery_snapshot))
    }

    internal suspend fun syncInternal(
        context: Context,
        creds: XtreamCreds?,
        force: Boolean,
        respectInterval: Boolean
    ): Result = withContext(Dispatchers.IO) {
        // A disabled cloud config gives a different error message from the upload-disabled case
        // below.
        if (!IptvCloudConfig.ENABLED) {
            return@withContext Result(error = context.uiText(R.string.runtime_cloud_api_disabled))
        }
        Result(error = context.uiText(R.string.runtime_provider_upload_disabled_discovery_snapshot))
    }

    private suspend fun sendDeltaOrFallback(
        api: IptvCloudApi,
        items: List<CloudCatalogItem>,
        defaultType: String,
        force: Boolean
    ): SendResult {
        // An empty catalog costs no network call.
        if (items.isEmpty()) return SendResult()

        val hash = catalogHash(items)
        // If fetching the server state throws, state is null and the upload goes ahead.
        val state = runCatching {
            api.catalogState(IptvCloudConfig.APP_KEY, defaultType, IptvCloudConfig.PROFILE_ID)
        }.getOrNull()

        // Skips only when the hash and the count both match and force is off.
        if (!force && state != null && state.ok && state.catalogHash == hash && state.itemCount == items.size) {
            Log.i(TAG, "Delta skip $defaultType: hash isti, items=${items.size}")
            return SendResult(skippedSame = items.size)
        }

        val response = runCatching {
            api.syncCatalogDelta(
                IptvCloudConfig.APP_KEY,
                CloudCatalogDeltaRequest(
                    profileId = IptvCloudConfig.PROFILE_ID,
                    mediaType = defaultType,
                    defaultType = defaultType,
                    catalogHash = hash,
                    items = items,
                    syncMetadata = false,
                    syncSubtitles = false,
                    languages = IptvCloudConfig.LANGUAGES,
                    sources = IptvCloudConfig.SOURCES,
                    forceRefresh = false
                )
            )
        }.getOrElse { error ->
            Log.w(TAG, "Delta sync failed for $defaultType, fallback to chunk sync: ${error.message}")
            // The lambda is inline, so this return leaves sendDeltaOrFallback. The whole list is
            // resent in chunks, and force is not carried over.
            return sendChunks(api, items, defaultType)
        }

        // A blank job id is treated as no job.
        val jobId = response.jobId?.takeIf { it.isNotBlank() }
        val jobIds = listOfNotNull(jobId)
        // The server already holds this catalog. Every item counts as skipped, but any job id is
        // still returned for waiting.
        if (response.same) {
            return SendResult(skippedSame = items.size, jobIds = jobIds)
        }

        // A non-positive accepted falls back to received. For example, accepted = 0 with received
        // = 40 gives 40.
        return SendResult(
            accepted = response.accepted.takeIf { it > 0 } ?: response.received,
            added = response.added,
            updated = response.updated,
            removed = response.removed,
            metadataQueued = response.metadataQueued,
            jobIds = jobIds
        )
    }

    private suspend fun sendChunks(
        api: IptvCloudApi,
        items: List<CloudCatalogItem>,
        defaultType: String
    ): SendResult {
        if (items.isEmpty()) return SendResult()

        var accepted = 0
        val jobIds = mutableListOf<String>()
        // With CHUNK_SIZE 100, 250 items would go as requests of 100, 100 and 50. A chunk that
        // throws is logged and skipped, its items are not counted, and the later chunks still go
        // out.
        items.chunked(IptvCloudConfig.CHUNK_SIZE).forEach { chunk ->
            runCatching {
                val response = api.syncCatalog(
                    IptvCloudConfig.APP_KEY,
                    CloudCatalogSyncRequest(
                        items = chunk,
                        defaultType = defaultType,
                        syncMetadata = false,
                        syncSubtitles = false,
                        languages = IptvCloudConfig.LANGUAGES,
                        sources = IptvCloudConfig.SOURCES,
                        forceRefresh = false
                    )
                )
                // Same rule as the delta path: accepted if positive, otherwise received.
                accepted += response.accepted.takeIf { it > 0 } ?: response.received
                response.jobId?.takeIf { it.isNotBlank() }?.let { jobIds.add(it) }
            }.onFailure { error ->
                Log.w(TAG, "Cloud chunk sync failed: ${error.message}")
            }
        }
        return SendResult(accepted = accepted, jobIds = jobIds)
    }

    // Order-independent fingerprint of the whole catalog.
    private fun catalogHash(items: List<CloudCatalogItem>): String {
        // Signatures are sorted, then joined by newlines, before hashing.
        return sha256(items.asSequence().map { catalogSignature(it) }.sorted().joinToString("\n"))
    }

    private fun catalogSignature(item: CloudCatalogItem): String {
        // Null fields become empty strings, so null and "" hash alike. The title is trimmed and
        // lowercased, so case or whitespace edits do not change the hash.
        return listOf(
            item.type,
            item.streamKey,
            item.providerStreamId.orEmpty(),
            normalizeForHash(item.providerTitle),
            item.year?.toString().orEmpty(),
            item.categoryId.orEmpty(),
            item.providerPoster.orEmpty(),
            item.tmdbId?.toString().orEmpty(),
            item.imdbId.orEmpty()
        ).joinToString("|")
    }

    private fun normalizeForHash(value: String): String = value.trim().lowercase()

    private fun sha256(value: String): String {
        val digest = MessageDigest.getInstance("SHA-256")
        // Each byte becomes two lowercase hex digits, so the result is 64 characters.
        return digest.digest(value.toByteArray(Charsets.UTF_8)).joinToString("") { b ->
            "%02x".format(b)
        }
    }
}
