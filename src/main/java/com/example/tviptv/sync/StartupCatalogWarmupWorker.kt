/*
 * A WorkManager coroutine worker that prepares the catalog at startup, but only when stored
 * credentials exist. It loads the Movies and Series category lists, then warms each startup
 * category chosen in preferences and reports its progress through SyncProgressStore. Next it
 * primes the cloud browse cache and forces a provider metadata sync. Finally it either hands off
 * to the provider backfill or marks the run complete. Each step's failures are logged and skipped,
 * cancellations are rethrown, and every other outcome returns success.
 */
package com.example.tviptv.sync

import android.content.Context
import android.util.Log
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.example.tviptv.AppPrefs
import com.example.tviptv.R
import com.example.tviptv.ServiceLocator
import com.example.tviptv.cloud.CloudCatalogSyncer
import com.example.tviptv.db.CatalogType
import com.example.tviptv.localization.uiText
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.yield
import java.util.concurrent.CancellationException

/**
 * Phase 1: warm the startup Movies + Series categories.
 * Phase 1.5 / 1.75: prime the cloud catalog and sync provider metadata.
 * Phase 2: optionally start the provider backfill for the remaining categories.
 */
class StartupCatalogWarmupWorker(
    appContext: Context,
    params: WorkerParameters
) : CoroutineWorker(appContext, params) {

    override suspend fun doWork(): Result {
        // With no stored credentials, the worker returns success at once, so WorkManager neither
        // retries nor runs any phase.
        val creds = AppPrefs.credsFlow(applicationContext).first() ?: return Result.success()

        // The outer runCatching turns any failure not caught by an inner step into a logged
        // success. It rethrows cancellation so the worker still stops when cancelled.
        return runCatching {
            val repo = ServiceLocator.getCatalogRepository(applicationContext, creds)
            // The backfill flag is cleared before any warming starts, so it stays false for the
            // rest of this run.
            repo.setProviderBackfillComplete(false)

            // Warm category lists.
            repo.ensureCategoriesLoaded(CatalogType.MOVIE)
            // Both category lists are loaded outside any inner runCatching. A failure here ends
            // the whole run, and the last-sync time is not recorded.
            repo.ensureCategoriesLoaded(CatalogType.SERIES)

            val startupMovieCategoryIds = AppPrefs.csvToCategoryIds(
                AppPrefs.startupMovieCategoriesFlow(applicationContext).first()
            )
            val startupSeriesCategoryIds = AppPrefs.csvToCategoryIds(
                AppPrefs.startupSeriesCategoriesFlow(applicationContext).first()
            )
            // Movie pairs are added before series pairs, so the cap favours movies. With 10 movie
            // ids and 8 series ids, the 18 pairs are cut to all 10 movies plus the first 5 series.
            // distinct drops repeated pairs only, so the same id under MOVIE and under SERIES
            // keeps both.
            val selectedCategories = buildList {
                startupMovieCategoryIds.forEach { add(CatalogType.MOVIE to it) }
                startupSeriesCategoryIds.forEach { add(CatalogType.SERIES to it) }
            }.distinct().take(MAX_STARTUP_CATEGORIES)

            // When nothing is selected, a 0/0 notice is shown and Phase 1 does nothing.
            if (selectedCategories.isEmpty()) {
                SyncProgressStore.show(
                    applicationContext,
                    applicationContext.uiText(R.string.runtime_default_categories),
                    applicationContext.uiText(R.string.runtime_no_categories_selected),
                    done = 0L,
                    total = 0L
                )
            }

            // Phase 1 — selected startup categories.
            selectedCategories.forEachIndexed { index, (type, categoryId) ->
                val state = index + 1
                val kind = if (type == CatalogType.MOVIE) applicationContext.uiText(R.string.runtime_movies_label) else applicationContext.uiText(R.string.runtime_series_label)
                // Before a category is warmed, the shown progress is index/total; after it
                // succeeds or fails, it is state/total. With 3 categories, the second one moves
                // the bar from 1/3 to 2/3.
                SyncProgressStore.show(
                    applicationContext,
                    applicationContext.uiText(R.string.runtime_default_categories),
                    applicationContext.uiText(R.string.runtime_value_category_value, kind, categoryId),
                    done = index.toLong(),
                    total = selectedCategories.size.toLong()
                )
                // Each category is wrapped on its own, so one failed category does not stop the
                // remaining ones.
                runCatching {
                    Log.i(TAG, "Warm startup category $state/${selectedCategories.size}: $type/$categoryId")
                    repo.ensureCategoryFresh(type, categoryId)
                    repo.markCategoryUsed(type, categoryId)
                    val localCount = repo.categoryLocalCount(type, categoryId)
                    SyncProgressStore.show(
                        applicationContext,
                        applicationContext.uiText(R.string.runtime_default_categories),
                        applicationContext.uiText(R.string.runtime_value_loaded_value_items, kind, localCount),
                        done = state.toLong(),
                        total = selectedCategories.size.toLong()
                    )
                    // yield gives a cancellation point between categories.
                    yield()
                }.getOrElse { error ->
                    if (error is CancellationException) throw error
                    // When the error has no message, a localized "unknown error" text is shown
                    // instead.
                    val reason = error.message ?: applicationContext.uiText(R.string.runtime_unknown_error_af6321ca)
                    SyncProgressStore.show(
                        applicationContext,
                        applicationContext.uiText(R.string.runtime_default_categories),
                        applicationContext.uiText(R.string.runtime_value_skipped_value, kind, reason),
                        done = state.toLong(),
                        total = selectedCategories.size.toLong()
                    )
                    Log.w(TAG, "Startup category warmup skipped type=$type category=$categoryId", error)
                }
            }

            SyncProgressStore.show(
                applicationContext,
                applicationContext.uiText(R.string.runtime_cloud_catalog),
                applicationContext.uiText(R.string.runtime_loading_cloud_rows),
                done = 0L,
                total = 0L
            )

            // Phase 1.5 — browse-cache priming for cloud surfaces.
            runCatching {
                // With force = false, the repository may skip the preload. A failure is only
                // logged, and the run continues.
                repo.preloadFullCloudCatalog(force = false)
            }.onFailure { error ->
                if (error is CancellationException) throw error
                Log.w(TAG, "Cloud browse warmup skipped", error)
            }

            SyncProgressStore.show(
                applicationContext,
                applicationContext.uiText(R.string.runtime_cloud_catalog),
                applicationContext.uiText(R.string.runtime_sending_default_cache_metadata_sync),
                done = 0L,
                total = 0L
            )

            // Phase 1.75 — seed provider metadata catalog.
            runCatching {
                // With force = true, the metadata sync is requested on every run, whatever
                // syncIfNeeded would otherwise decide.
                CloudCatalogSyncer.syncIfNeeded(
                    context = applicationContext,
                    creds = creds,
                    force = true
                )
            }.onFailure { error ->
                if (error is CancellationException) throw error
                Log.w(TAG, "Cloud provider metadata sync skipped", error)
            }

            // Phase 2 — provider backfill for the remaining categories.
            val includeRest = inputData.getBoolean(KEY_INCLUDE_REST, true)
            // include_rest defaults to true when the input data does not set it.
            if (includeRest) {
                SyncProgressStore.show(
                    applicationContext,
                    applicationContext.uiText(R.string.runtime_background),
                    applicationContext.uiText(R.string.runtime_starting_remaining_category_preload),
                    done = 0L,
                    total = 0L
                )
                // This call hands the rest of the work to the scheduler. In this branch, the
                // worker itself never marks progress complete.
                SyncScheduler.runProviderBackfill(applicationContext, 0, true)
            } else {
                // This branch is the only place this worker calls SyncProgressStore.complete.
                SyncProgressStore.complete(
                    applicationContext,
                    applicationContext.uiText(R.string.runtime_default_categories_ready)
                )
            }

            // The last-sync time is recorded only if the earlier unguarded calls did not throw.
            // Skipped categories or cloud steps do not prevent it.
            AppPrefs.setLastSyncMs(applicationContext, System.currentTimeMillis())
        }.fold(
            onSuccess = { Result.success() },
            onFailure = { error ->
                if (error is CancellationException) throw error
                Log.w(TAG, "Startup catalog warmup skipped", error)
                Result.success()
            }
        )
    }

    /**
     * UNIQUE_NAME and KEY_INCLUDE_REST are public so that callers can enqueue this worker and set
     * its input data.
     */
    companion object {
        private const val TAG = "StartupCatalogWarmup"
        const val UNIQUE_NAME = "startup_catalog_warmup"
        const val KEY_INCLUDE_REST = "include_rest"
        /**
         * This cap limits how many category pairs Phase 1 warms in one run.
         */
        const val MAX_STARTUP_CATEGORIES = 15
    }
}
