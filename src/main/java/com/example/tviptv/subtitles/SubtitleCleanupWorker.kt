/*
 * Reads the saved maximum age and size, then collects every file under the three subtitle
 * directories, oldest modification time first. It deletes from the front of that list until what
 * remains is both young enough and within the size limit. SubtitleStore.removeMissingFiles runs
 * only after the deletions finish. Any failure other than cancellation is logged and reported as
 * success, so WorkManager does not retry before the next daily run.
 */
package com.example.tviptv.subtitles

import android.content.Context
import android.util.Log
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.example.tviptv.AppPrefs
import java.io.File
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext

/**
 * Daily (SyncScheduler.scheduleSubtitleCleanup): drops cached subtitle files older than the days
 * Settings saves, then the least recently used ones until the cache fits the saved size.
 */
class SubtitleCleanupWorker(
    appContext: Context,
    params: WorkerParameters
) : CoroutineWorker(appContext, params) {

    override suspend fun doWork(): Result {
        val ctx = applicationContext
        return try {
            val maxAgeMs = TimeUnit.DAYS.toMillis(AppPrefs.subtitleCacheDaysFlow(ctx).first().toLong())
            // Megabytes become bytes, e.g. 50 gives 52,428,800.
            val maxBytes = AppPrefs.subtitleCacheMaxMbFlow(ctx).first() * 1024L * 1024L
            withContext(Dispatchers.IO) {
                val now = System.currentTimeMillis()
                // SubtitleStore.touch bumps lastModified whenever a subtitle is used again.
                val files = listOf(File(ctx.filesDir, "subtitles"), File(ctx.cacheDir, "subtitles"), File(ctx.cacheDir, "subtitles_shift"))
                    .flatMap { dir -> dir.walkTopDown().filter { it.isFile }.toList() }
                    .sortedBy { it.lastModified() }
                // The total counts every collected file. A directory that does not exist adds
                // nothing, because only regular files pass the filter.
                var total = files.sumOf { it.length() }
                for (file in files) {
                    // The list is oldest first, so once one file is young enough and the remaining
                    // total fits, every later file does too. Example: limit 10 MB, 12 MB cached,
                    // nothing too old: the oldest files are deleted until 10 MB or less remain.
                    if (now - file.lastModified() <= maxAgeMs && total <= maxBytes) break
                    val size = file.length()
                    // A file that cannot be deleted keeps counting toward the total.
                    if (file.delete()) total -= size
                }
            }
            SubtitleStore.removeMissingFiles(ctx)
            Result.success()
        } catch (ce: CancellationException) {
            // Cancellation is rethrown so that stopping the worker is not turned into a success.
            throw ce
        } catch (e: Throwable) {
            Log.w(TAG, "Subtitle cleanup skipped", e)
            Result.success()
        }
    }

    companion object {
        private const val TAG = "SubtitleCleanup"
    }
}
