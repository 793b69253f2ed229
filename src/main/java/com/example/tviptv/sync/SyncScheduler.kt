/*
 * Queues the app's background sync work with WorkManager: a 48-hour periodic catalog refresh, a
 * daily subtitle cleanup, and one-time jobs for bootstrap, warmups, backfill, per-category loads
 * and manual refreshes. Every job except subtitle cleanup waits for a connected network. Each job
 * goes in under a unique name, and the chosen policy decides whether a repeat call is dropped
 * (KEEP), restarts the job (REPLACE) or changes an existing periodic schedule (UPDATE). All
 * one-time jobs carry one shared tag, so cancelProviderSessionWork can stop them together while
 * the periodic schedules keep running.
 */
package com.example.tviptv.sync

import android.content.Context
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.Operation
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import com.example.tviptv.AppPrefs
import com.example.tviptv.db.CatalogType
import com.example.tviptv.subtitles.SubtitleCleanupWorker
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext

object SyncScheduler {
    private const val UNIQUE_DAILY = "daily_refresh"
    private const val UNIQUE_STARTUP_REFRESH = "catalog_refresh_if_stale"
    /**
     * Added to every one-time request below and to neither periodic request, so cancelling by this
     * tag never touches the 48-hour refresh or subtitle cleanup.
     */
    private const val TAG_PROVIDER_SESSION = "provider_session_work"
    /**
     * This is the width of the flex window at the end of each period, and it is also sent to the
     * worker as 15 × 60,000 = 900,000 ms.
     */
    private const val PERIODIC_FLEX_MINUTES = 15L

    fun schedulePeriodicCatalogRefresh(context: Context) {
        val constraints = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()

        // The period is 48 hours and the flex is 15 minutes, so each run may start only in the
        // last 15 minutes of its 48-hour period.
        val request = PeriodicWorkRequestBuilder<DailyRefreshWorker>(
            48L,
            TimeUnit.HOURS,
            PERIODIC_FLEX_MINUTES,
            TimeUnit.MINUTES
        )
            .setConstraints(constraints)
            .setInputData(
                Data.Builder()
                    .put(
                        DailyRefreshWorker.KEY_EARLY_TOLERANCE_MS,
                        TimeUnit.MINUTES.toMillis(PERIODIC_FLEX_MINUTES)
                    )
                    .build()
            )
            .build()

        // UPDATE changes an already scheduled refresh to this spec in place instead of queuing a
        // second copy under the same name.
        WorkManager.getInstance(context).enqueueUniquePeriodicWork(
            UNIQUE_DAILY,
            ExistingPeriodicWorkPolicy.UPDATE,
            request
        )
    }

    suspend fun kickIfStale(context: Context) {
        // Reads one value from the preferences flow and stops collecting, so this suspends only
        // until the stored time is read.
        val lastMs = AppPrefs.lastSyncMsFlow(context).first()
        val nowMs = System.currentTimeMillis()
        // Returns without queuing anything unless the policy reports the catalog as due for the
        // stored and current times.
        if (!CatalogRefreshPolicy.isDue(lastMs, nowMs)) return

        val constraints = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()

        val request = OneTimeWorkRequestBuilder<DailyRefreshWorker>()
            .addTag(TAG_PROVIDER_SESSION)
            .setConstraints(constraints)
            .setInputData(androidx.work.workDataOf(DailyRefreshWorker.KEY_FORCE to false))
            .build()

        // KEEP drops this request while an earlier startup refresh is still pending or running, so
        // repeated launches start at most one.
        WorkManager.getInstance(context).enqueueUniqueWork(
            UNIQUE_STARTUP_REFRESH,
            ExistingWorkPolicy.KEEP,
            request
        )
    }

    fun runMetadataWarmup(context: Context) {
        val constraints = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()

        val request = OneTimeWorkRequestBuilder<MetadataWarmupWorker>()
            .addTag(TAG_PROVIDER_SESSION)
            .setConstraints(constraints)
            .build()

        // REPLACE cancels any warmup already pending or running and starts this one in its place.
        WorkManager.getInstance(context).enqueueUniqueWork(
            MetadataWarmupWorker.UNIQUE_NAME,
            ExistingWorkPolicy.REPLACE,
            request
        )
    }

    fun runProviderBootstrap(context: Context, force: Boolean = false) {
        val constraints = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()

        val request = OneTimeWorkRequestBuilder<ProviderBootstrapWorker>()
            .addTag(TAG_PROVIDER_SESSION)
            .setConstraints(constraints)
            .setInputData(androidx.work.workDataOf(ProviderBootstrapWorker.KEY_FORCE to force))
            .build()

        // With force set, a running bootstrap is cancelled and restarted. Without it, a bootstrap
        // already queued is left alone and this call does nothing.
        WorkManager.getInstance(context).enqueueUniqueWork(
            ProviderBootstrapWorker.UNIQUE_NAME,
            if (force) ExistingWorkPolicy.REPLACE else ExistingWorkPolicy.KEEP,
            request
        )
    }

    fun runPostDefaultCatalogWarmup(
        context: Context,
        replace: Boolean = false,
        includeRest: Boolean = true
    ) {
        val constraints = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()

        val request = OneTimeWorkRequestBuilder<StartupCatalogWarmupWorker>()
            .addTag(TAG_PROVIDER_SESSION)
            .setConstraints(constraints)
            .setInputData(
                androidx.work.workDataOf(
                    StartupCatalogWarmupWorker.KEY_INCLUDE_REST to includeRest
                )
            )
            .build()

        // The replace flag chooses REPLACE over KEEP, so a caller can restart a running warmup
        // with new includeRest input.
        WorkManager.getInstance(context).enqueueUniqueWork(
            StartupCatalogWarmupWorker.UNIQUE_NAME,
            if (replace) ExistingWorkPolicy.REPLACE else ExistingWorkPolicy.KEEP,
            request
        )
    }

    fun runProviderBackfill(
        context: Context,
        offset: Int = 0,
        replace: Boolean = false
    ) {
        // A negative offset is clamped, so -5 becomes 0 and is both sent to the worker and used in
        // the unique name.
        val boundedOffset = offset.coerceAtLeast(0)
        val constraints = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()

        val request = OneTimeWorkRequestBuilder<ProviderBackfillWorker>()
            .addTag(TAG_PROVIDER_SESSION)
            .setConstraints(constraints)
            .setInputData(androidx.work.workDataOf(ProviderBackfillWorker.KEY_OFFSET to boundedOffset))
            .build()

        // The unique name depends on the offset, so backfills at different offsets can run at the
        // same time. A new call with the same offset replaces the old one.
        WorkManager.getInstance(context).enqueueUniqueWork(
            ProviderBackfillWorker.uniqueName(boundedOffset),
            ExistingWorkPolicy.REPLACE,
            request
        )
    }

    fun runProviderCategoryLoad(context: Context, type: CatalogType, categoryId: Long) {
        // Ids of zero or less are ignored and queue no work.
        if (categoryId <= 0L) return

        val constraints = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()

        val request = OneTimeWorkRequestBuilder<ProviderCategoryWorker>()
            .addTag(TAG_PROVIDER_SESSION)
            .setConstraints(constraints)
            .setInputData(
                androidx.work.workDataOf(
                    ProviderCategoryWorker.KEY_TYPE to type.name,
                    ProviderCategoryWorker.KEY_CATEGORY_ID to categoryId
                )
            )
            .build()

        // The unique name depends on type and id, so KEEP collapses repeated requests for one
        // category into the job already queued.
        WorkManager.getInstance(context).enqueueUniqueWork(
            ProviderCategoryWorker.uniqueName(type, categoryId),
            ExistingWorkPolicy.KEEP,
            request
        )
    }

    suspend fun runStartupCategoryWarmup(context: Context) {
        // Both CSV preferences are read once at call time, so changes made later do not affect
        // this warmup.
        val movieIds = AppPrefs.csvToCategoryIds(AppPrefs.startupMovieCategoriesFlow(context).first())
        val seriesIds = AppPrefs.csvToCategoryIds(AppPrefs.startupSeriesCategoriesFlow(context).first())
        // Movies first, then series, capped at 15 category loads in total
        val requests = buildList {
            movieIds.forEach { add(CatalogType.MOVIE to it) }
            seriesIds.forEach { add(CatalogType.SERIES to it) }
        }.take(StartupCatalogWarmupWorker.MAX_STARTUP_CATEGORIES)

        // The cap is applied before runProviderCategoryLoad drops ids of zero or less, so a
        // skipped id still uses up a slot. For example, movies [3, 7] and series [9] queue MOVIE
        // 3, MOVIE 7, SERIES 9, and once the list is too long, series ids are cut first.
        requests.forEach { (type, categoryId) ->
            runProviderCategoryLoad(context, type, categoryId)
        }
    }

    /**
     * Runs without a network. The 4-hour flex puts each run in the last 4 hours of every 24-hour
     * period.
     */
    fun scheduleSubtitleCleanup(context: Context) {
        val constraints = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.NOT_REQUIRED)
            .build()

        val request = PeriodicWorkRequestBuilder<SubtitleCleanupWorker>(
            24L,
            TimeUnit.HOURS,
            4L,
            TimeUnit.HOURS
        )
            .setConstraints(constraints)
            .build()

        WorkManager.getInstance(context).enqueueUniquePeriodicWork(
            "subtitle_cleanup",
            ExistingPeriodicWorkPolicy.UPDATE,
            request
        )
    }

    fun runProviderRefresh(context: Context) {
        // Uses the same unique name as runCatalogRefresh with REPLACE, so starting either one
        // cancels a pending or running job from the other. Only the scope input tells the two
        // apart.
        enqueueManualRefresh(context, "manual_content_refresh", DailyRefreshWorker.SCOPE_PROVIDER)
    }

    fun runCatalogRefresh(context: Context) {
        enqueueManualRefresh(context, "manual_content_refresh", DailyRefreshWorker.SCOPE_CATALOG)
    }

    /**
     * Every manual refresh is forced and carries a scope, and REPLACE makes the newest call win
     * under its unique name.
     */
    private fun enqueueManualRefresh(context: Context, uniqueName: String, scope: String) {
        val constraints = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()

        val request = OneTimeWorkRequestBuilder<DailyRefreshWorker>()
            .addTag(TAG_PROVIDER_SESSION)
            .setConstraints(constraints)
            .setInputData(
                androidx.work.workDataOf(
                    DailyRefreshWorker.KEY_FORCE to true,
                    DailyRefreshWorker.KEY_SCOPE to scope
                )
            )
            .build()

        WorkManager.getInstance(context).enqueueUniqueWork(
            uniqueName,
            ExistingWorkPolicy.REPLACE,
            request
        )
    }

    fun runNow(context: Context) {
        val constraints = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()

        val request = OneTimeWorkRequestBuilder<DailyRefreshWorker>()
            .addTag(TAG_PROVIDER_SESSION)
            .setConstraints(constraints)
            .setInputData(androidx.work.workDataOf(DailyRefreshWorker.KEY_FORCE to true))
            .build()

        // Uses a different unique name from the scoped manual refreshes, so it can run alongside
        // them. It sends force but no scope.
        WorkManager.getInstance(context).enqueueUniqueWork(
            "manual_refresh",
            ExistingWorkPolicy.REPLACE,
            request
        )
    }

    suspend fun cancelProviderSessionWork(context: Context): Result<Operation.State.SUCCESS> {
        // Blocking on the operation's future happens on the IO dispatcher, so the caller's thread
        // is not held.
        return withContext(Dispatchers.IO) {
            // Any exception from the cancel or the wait is returned as a failed Result. On
            // success, get() yields the SUCCESS state.
            Result.runCatching {
                WorkManager.getInstance(context)
                    .cancelAllWorkByTag(TAG_PROVIDER_SESSION)
                    .result
                    .get()
            }
        }
    }
}
