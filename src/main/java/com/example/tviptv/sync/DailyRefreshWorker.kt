/*
 * Runs a background WorkManager job that refreshes the catalog for the saved credentials. It does
 * nothing when no credentials are saved. Unless forced, it also does nothing when
 * CatalogRefreshPolicy says a refresh is not due. Input data picks the scope. Provider scope runs
 * a warm refresh. Catalog scope runs a manual catalog refresh and then a provider backfill. The
 * default scope runs a warm refresh and then a cloud catalog preload. The provider and catalog
 * scopes report through SyncProgressStore: they call show before the work and complete after it.
 */
package com.example.tviptv.sync

import android.content.Context
import android.util.Log
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.example.tviptv.AppPrefs
import com.example.tviptv.R
import com.example.tviptv.ServiceLocator
import com.example.tviptv.localization.uiText
import kotlinx.coroutines.flow.first
import java.util.concurrent.CancellationException

class DailyRefreshWorker(
    appContext: Context,
    params: WorkerParameters
) : CoroutineWorker(appContext, params) {

    override suspend fun doWork(): Result {
        val ctx = applicationContext
        // The time is taken before any work starts. The stored last sync time is therefore the
        // start of this run, not its end.
        val now = System.currentTimeMillis()

        // Без сохранённых кредов обновлять нечего
        val creds = AppPrefs.credsFlow(ctx).first()
            ?: return Result.success()

        val force = inputData.getBoolean(KEY_FORCE, false)
        // When no scope is given, the default all-scope branch runs.
        val scope = inputData.getString(KEY_SCOPE) ?: SCOPE_ALL
        if (!force) {
            val lastSync = AppPrefs.lastSyncMsFlow(ctx).first()
            // Defaults to 0 when the caller supplies no tolerance. It is passed to isDue together
            // with the last sync time and now.
            val tolerance = inputData.getLong(KEY_EARLY_TOLERANCE_MS, 0L)
            if (!CatalogRefreshPolicy.isDue(lastSync, now, tolerance)) {
                return Result.success()
            }
        }

        return try {
            val catalogRepository = ServiceLocator.getCatalogRepository(ctx, creds)
            when (scope) {
                SCOPE_PROVIDER -> {
                    SyncProgressStore.show(
                        ctx,
                        uiText(ctx, R.string.runtime_provider_refresh),
                        uiText(ctx, R.string.runtime_updating_provider_lists),
                        0L,
                        0L,
                    )
                    catalogRepository.dailyWarmRefresh()
                    SyncProgressStore.complete(
                        ctx,
                        uiText(ctx, R.string.runtime_provider_refreshed_cache_preserved),
                    )
                }
                SCOPE_CATALOG -> {
                    SyncProgressStore.show(
                        ctx,
                        uiText(ctx, R.string.runtime_catalog_refresh),
                        uiText(ctx, R.string.runtime_repairing_movies_series),
                        0L,
                        0L,
                    )
                    // The returned row count goes into the completion message. The backfill starts
                    // only after this refresh returns.
                    val rows = catalogRepository.manualCatalogRefresh()
                    SyncScheduler.runProviderBackfill(ctx, 0, true)
                    SyncProgressStore.complete(
                        ctx,
                        uiText(ctx, R.string.runtime_catalog_ready_value_cached_rows, rows),
                    )
                }
                else -> {
                    // Each step has its own catch, so a failed warm refresh still lets the cloud
                    // preload run. Cancellation is rethrown so the coroutine can stop.
                    try {
                        catalogRepository.dailyWarmRefresh()
                    } catch (ce: CancellationException) {
                        throw ce
                    } catch (e: Throwable) {
                        Log.w(TAG, "Provider catalog refresh failed", e)
                    }
                    try {
                        catalogRepository.preloadFullCloudCatalog(force)
                    } catch (ce: CancellationException) {
                        throw ce
                    } catch (e: Throwable) {
                        Log.w(TAG, "Cloud catalog refresh failed", e)
                    }
                }
            }
            // This line is reached only when nothing escapes the scope branch. In the all-scope
            // branch, the inner catches mean it runs even if both steps failed.
            AppPrefs.setLastSyncMs(ctx, now)
            Result.success()
        } catch (ce: CancellationException) {
            throw ce
        } catch (e: Throwable) {
            // Не рушим воркер.
            Log.w(TAG, "Periodic refresh skipped", e)
            // Only the provider and catalog scopes called show, so only they close the progress
            // entry with a failure message.
            if (scope != SCOPE_ALL) {
                SyncProgressStore.complete(
                    ctx,
                    uiText(ctx, R.string.runtime_refresh_failed_cached_catalog_preserved),
                )
            }
            // Returning success means WorkManager does not retry. The last sync time stays as it
            // was, so isDue decides on the next run.
            Result.success()
        }
    }

    companion object {
        private const val TAG = "CatalogRefresh"
        const val KEY_FORCE = "force"
        const val KEY_SCOPE = "refresh_scope"
        const val KEY_EARLY_TOLERANCE_MS = "early_tolerance_ms"
        const val SCOPE_ALL = "all"
        const val SCOPE_PROVIDER = "provider"
        const val SCOPE_CATALOG = "catalog"
    }
}
