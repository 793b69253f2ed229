/*
 * Schedules recordings of live channels and performs them in the background. DvrScheduler keeps
 * every recording as a JSON array in a private SharedPreferences file and queues one unique
 * WorkManager job per recording, delayed until its start time. DvrRecordWorker then looks the
 * recording up by id, moves its status from pending to recording and then to done or failed, and
 * copies the stream into the file. A recording's identity is its stream id plus start time, which
 * also names its work, so scheduling the same programme again replaces both the stored entry and
 * the queued job.
 */
package com.example.tviptv.live

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import com.example.tviptv.net.NetworkModule
import java.io.File
import java.io.OutputStream
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import kotlin.coroutines.coroutineContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

/** A programme of a live channel to be written to [filePath] from [startMs] to [endMs]. */
data class DvrRecording(
    val streamId: Long,
    val channelName: String,
    val title: String,
    val startMs: Long,
    val endMs: Long,
    val streamUrl: String,
    val filePath: String,
    val status: String = DvrScheduler.STATUS_PENDING,
) {
    /**
     * Stream id and start time, e.g. "42:5000"; used as the stored key and in the work name, so a
     * second recording with the same pair replaces the first.
     */
    val id: String get() = "$streamId:$startMs"
}

/**
 * Keeps the recordings (SharedPreferences) and runs each in WorkManager at its start time: the live
 * stream is copied into a file until the programme ends (an HLS playlist is followed segment by
 * segment).
 */
object DvrScheduler {
    const val STATUS_PENDING = "PENDING"
    const val STATUS_RECORDING = "RECORDING"
    const val STATUS_DONE = "DONE"
    const val STATUS_FAILED = "FAILED"
    private const val PREFS = "dvr_recordings"
    private const val KEY_LIST = "recordings"

    fun schedule(context: Context, streamId: Long, channelName: String, title: String, startMs: Long, endMs: Long, streamUrl: String): DvrRecording {
        // External app storage when available, internal files otherwise; mkdirs keeps the
        // directory present before the file path is built.
        val dir = File(context.getExternalFilesDir(null) ?: context.filesDir, "recordings").apply { mkdirs() }
        // Every run of characters other than letters, digits, dot, underscore and hyphen becomes
        // one underscore, then the name is cut to 80 characters; e.g. channel "News 24" and title
        // "Late: Show" give "News_24_Late_Show", and the start time is appended to keep names
        // distinct.
        val safe = "${channelName}_$title".replace(Regex("[^A-Za-z0-9._-]+"), "_").take(80)
        val recording = DvrRecording(streamId, channelName, title, startMs, endMs, streamUrl, File(dir, "${safe}_$startMs.ts").path)
        // Any stored recording with the same id is dropped first, so the list holds one entry per
        // id.
        save(context, list(context).filterNot { it.id == recording.id } + recording)
        enqueue(context, recording)
        return recording
    }

    /**
     * Returns recordings sorted by start time; an absent or unparseable array reads as empty.
     */
    fun list(context: Context): List<DvrRecording> {
        val raw = prefs(context).getString(KEY_LIST, null) ?: return emptyList()
        val array = runCatching { JSONArray(raw) }.getOrElse { return emptyList() }
        return (0 until array.length()).map { i ->
            val o = array.getJSONObject(i)
            DvrRecording(
                o.getLong("streamId"), o.getString("channelName"), o.getString("title"), o.getLong("startMs"),
                o.getLong("endMs"), o.getString("streamUrl"), o.getString("filePath"), o.getString("status"),
            )
        }.sortedBy { it.startMs }
    }

    fun remove(context: Context, id: String) {
        // Cancelling by work name stops a queued or running job before the entry is removed from
        // the list.
        WorkManager.getInstance(context).cancelUniqueWork(workName(id))
        save(context, list(context).filterNot { it.id == id })
    }

    /**
     * After an update: queues again every recording not finished whose programme has not ended;
     * those that ended meanwhile are marked failed.
     */
    fun reschedulePending(context: Context) {
        val now = System.currentTimeMillis()
        // Entries left in RECORDING are also picked up and queued again as PENDING when their end
        // is still ahead.
        list(context).filter { it.status == STATUS_PENDING || it.status == STATUS_RECORDING }.forEach {
            if (it.endMs > now) enqueue(context, it.copy(status = STATUS_PENDING)) else setStatus(context, it.id, STATUS_FAILED)
        }
    }

    /**
     * Rewrites the whole list with one entry's status changed; an unknown id leaves every entry as
     * it was.
     */
    internal fun setStatus(context: Context, id: String, status: String) {
        save(context, list(context).map { if (it.id == id) it.copy(status = status) else it })
    }

    private fun enqueue(context: Context, recording: DvrRecording) {
        // A start time already passed gives zero delay, so the job runs at once.
        val request = OneTimeWorkRequestBuilder<DvrRecordWorker>()
            .setInitialDelay((recording.startMs - System.currentTimeMillis()).coerceAtLeast(0L), TimeUnit.MILLISECONDS)
            .setInputData(workDataOf(DvrRecordWorker.KEY_ID to recording.id))
            .build()
        // REPLACE cancels any job already queued under this name, so a recording has at most one
        // queued job.
        WorkManager.getInstance(context).enqueueUniqueWork(workName(recording.id), ExistingWorkPolicy.REPLACE, request)
    }

    private fun workName(id: String) = "dvr_$id"

    private fun prefs(context: Context) = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * Synchronized on the object so concurrent saves from the scheduler and the worker do not
     * interleave; commit writes before returning, so a following list() sees the new array.
     */
    @Synchronized
    private fun save(context: Context, recordings: List<DvrRecording>) {
        val array = JSONArray()
        recordings.forEach {
            array.put(
                JSONObject().put("streamId", it.streamId).put("channelName", it.channelName).put("title", it.title)
                    .put("startMs", it.startMs).put("endMs", it.endMs).put("streamUrl", it.streamUrl)
                    .put("filePath", it.filePath).put("status", it.status),
            )
        }
        prefs(context).edit().putString(KEY_LIST, array.toString()).commit()
    }
}

/**
 * Runs one recording; the work input carries only the recording id, and the details are read back
 * from DvrScheduler when the job runs.
 */
class DvrRecordWorker(appContext: Context, params: WorkerParameters) : CoroutineWorker(appContext, params) {
    companion object {
        const val KEY_ID = "recording_id"
    }

    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        val ctx = applicationContext
        // Missing input fails the work; a recording removed meanwhile ends as success without
        // doing anything, so WorkManager does not retry it.
        val id = inputData.getString(KEY_ID) ?: return@withContext Result.failure()
        val recording = DvrScheduler.list(ctx).firstOrNull { it.id == id } ?: return@withContext Result.success()
        // A job that only runs after the programme has ended marks the recording failed instead of
        // recording nothing.
        if (recording.endMs <= System.currentTimeMillis()) {
            DvrScheduler.setStatus(ctx, id, DvrScheduler.STATUS_FAILED)
            return@withContext Result.success()
        }
        DvrScheduler.setStatus(ctx, id, DvrScheduler.STATUS_RECORDING)
        val file = File(recording.filePath).apply { parentFile?.mkdirs() }
        // Any failure while recording counts as zero bytes, so a stream that breaks after writing
        // data is still marked failed; cancellation is rethrown so WorkManager can stop the job.
        val written = runCatching {
            file.outputStream().use { out -> record(NetworkModule.playbackOkHttp(ctx), recording, out) }
        }.getOrElse { if (it is kotlinx.coroutines.CancellationException) throw it; 0L }
        // Done only when at least one byte was written.
        DvrScheduler.setStatus(ctx, id, if (written > 0L) DvrScheduler.STATUS_DONE else DvrScheduler.STATUS_FAILED)
        Result.success()
    }

    /** Copies the stream until the programme's end or the stream's; returns the bytes written. */
    private suspend fun record(client: OkHttpClient, recording: DvrRecording, out: OutputStream): Long {
        var total = 0L
        // Segment URLs already written; a live playlist is fetched again and again and lists the
        // same segments each time, so this set writes each segment once.
        val seen = HashSet<String>()
        var url = recording.streamUrl
        // Each pass fetches url once: a plain stream is copied and returns, a master playlist
        // switches url to a variant, and a media playlist writes its new segments and then waits.
        while (System.currentTimeMillis() < recording.endMs) {
            coroutineContext.ensureActive()
            client.newCall(Request.Builder().url(url).build()).execute().use { response ->
                if (!response.isSuccessful) error("HTTP ${response.code}")
                val body = response.body ?: error("empty body")
                val type = body.contentType()?.toString().orEmpty()
                // HLS is recognised by a content type containing "mpegurl" or a path ending in
                // .m3u8 with the query ignored; anything else is copied as raw bytes.
                if (!type.contains("mpegurl", true) && !url.substringBefore('?').endsWith(".m3u8", true)) {
                    // A plain stream (MPEG-TS): copied as it comes until the end time.
                    val buffer = ByteArray(64 * 1024)
                    val input = body.byteStream()
                    while (System.currentTimeMillis() < recording.endMs) {
                        coroutineContext.ensureActive()
                        val n = input.read(buffer)
                        // When the stream ends before the programme does, the bytes written so far
                        // are returned.
                        if (n < 0) return total
                        out.write(buffer, 0, n)
                        total += n
                    }
                    return total
                }
                // The final request URL, after redirects, so relative segment paths resolve
                // against the server that actually served the playlist.
                val base = response.request.url
                val lines = body.string().lines().map { it.trim() }.filter { it.isNotEmpty() }
                // The line after the first #EXT-X-STREAM-INF tag is its URI; return@use closes
                // this response and the while loop fetches that variant on the next pass.
                val variant = lines.indexOfFirst { it.startsWith("#EXT-X-STREAM-INF") }
                if (variant >= 0) {
                    // A master playlist: the first variant is recorded.
                    url = base.resolve(lines[variant + 1])?.toString() ?: error("bad variant")
                    return@use
                }
                for (segment in lines.filterNot { it.startsWith("#") }) {
                    val segmentUrl = base.resolve(segment)?.toString() ?: continue
                    if (!seen.add(segmentUrl)) continue
                    // A failed segment is skipped rather than failing the whole recording.
                    client.newCall(Request.Builder().url(segmentUrl).build()).execute().use { part ->
                        if (part.isSuccessful) part.body?.byteStream()?.let { total += it.copyTo(out) }
                    }
                }
                // An end-list tag means the playlist will not grow any more, so recording stops
                // here.
                if (lines.any { it.startsWith("#EXT-X-ENDLIST") }) return total
                // Waits one target duration before fetching again, clamped to 1–10 s; a missing or
                // non-numeric tag gives 2 s. E.g. TARGETDURATION:6 waits 6000 ms and
                // TARGETDURATION:30 waits 10000 ms.
                val target = lines.firstOrNull { it.startsWith("#EXT-X-TARGETDURATION:") }
                    ?.substringAfter(':')?.toLongOrNull() ?: 2L
                delay(target.coerceIn(1L, 10L) * 1000L)
            }
        }
        return total
    }
}
