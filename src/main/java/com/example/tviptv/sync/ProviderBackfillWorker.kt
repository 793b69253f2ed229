/*
 * Loads the provider's movie and series categories that are not among the user's startup
 * categories, five per WorkManager run, and reports progress through SyncProgressStore. Each run
 * reads the saved credentials, rebuilds the same ordered list of categories, movies first and then
 * series, and fetches the slice that starts at its input offset. It then either schedules the next
 * run with the advanced offset or, once the list is used up, runs the final cloud sync and rail
 * rebuild. A failing category is logged and skipped. Any other failure ends the chain with
 * success, so it is never retried.
 */
package com.example.tviptv.sync

import android.content.Context
import android.util.Log
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.example.tviptv.AppPrefs
import com.example.tviptv.R
import com.example.tviptv.ServiceLocator
import com.example.tviptv.catalog.CatalogRepository
import com.example.tviptv.cloud.CloudCatalogSyncer
import com.example.tviptv.db.CatalogType
import com.example.tviptv.localization.uiText
import com.example.tviptv.prefs.XtreamCreds
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.yield

class ProviderBackfillWorker(appContext: Context, params: WorkerParameters) :
    CoroutineWorker(appContext, params) {
    override suspend fun doWork(): Result {
        val ctx = applicationContext
        // Without saved credentials there is nothing to fetch, and returning success keeps
        // WorkManager from retrying.
        val creds = AppPrefs.credsFlow(ctx).first() ?: return Result.success()
        // Clamping a negative offset to zero also makes that run clear the completion flag.
        val offset = inputData.getInt(KEY_OFFSET, 0).coerceAtLeast(0)
        return try {
            val catalog = ServiceLocator.getCatalogRepository(ctx, creds)
            // Only the first run of a chain clears the flag. Later batches leave it false until
            // finishProviderBackfill sets it.
            if (offset == 0) {
                catalog.setProviderBackfillComplete(false)
            }
            // Loads both category lists so that listStartupCategories below has entries for each
            // type.
            catalog.ensureCategoriesLoaded(CatalogType.MOVIE)
            catalog.ensureCategoriesLoaded(CatalogType.SERIES)
            val startupMovies = AppPrefs.csvToCategoryIds(
                AppPrefs.startupMovieCategoriesFlow(ctx).first(),
            ).toSet()
            val startupSeries = AppPrefs.csvToCategoryIds(
                AppPrefs.startupSeriesCategoriesFlow(ctx).first(),
            ).toSet()
            // Ids that don't parse as a positive Long, or that are in the user's startup set, are
            // dropped. Since each run finds its slice by offset, this list must come out in the
            // same order every time.
            val categories =
                catalog.listStartupCategories(CatalogType.MOVIE).mapNotNull { cat ->
                    cat.categoryId.toLongOrNull()?.takeIf { id -> id > 0L && id !in startupMovies }
                        ?.let { CatalogType.MOVIE to it }
                } +
                    catalog.listStartupCategories(CatalogType.SERIES).mapNotNull { cat ->
                        cat.categoryId.toLongOrNull()?.takeIf { id -> id > 0L && id !in startupSeries }
                            ?.let { CatalogType.SERIES to it }
                    }
            // distinct drops repeated type and id pairs, so a category appears once in the list
            // and once in the total.
            categories.distinct().also { all ->
                if (offset >= all.size) {
                    finishProviderBackfill(ctx, catalog, creds)
                    return Result.success()
                }
                // index counts within the slice. With offset 5 and index 2, absoluteIndex is 7,
                // and the log shows 8/12 for a 12-entry list.
                all.drop(offset).take(BATCH_SIZE).forEachIndexed { index, (type, id) ->
                    val absoluteIndex = offset + index
                    val typeLabel = uiText(
                        ctx,
                        if (type == CatalogType.MOVIE) R.string.runtime_movies_label else R.string.runtime_series_label,
                    )
                    // Progress before the fetch counts absoluteIndex categories as done. After
                    // success or a skip it counts absoluteIndex + 1.
                    SyncProgressStore.show(
                        ctx,
                        uiText(ctx, R.string.runtime_remaining_categories),
                        uiText(ctx, R.string.runtime_value_category_value, typeLabel, id),
                        absoluteIndex.toLong(),
                        all.size.toLong(),
                    )
                    try {
                        Log.i(TAG, "Backfill category ${absoluteIndex + 1}/${all.size}: $type/$id")
                        catalog.ensureCategoryFresh(type, id)
                        val loaded = catalog.categoryLocalCount(type, id)
                        SyncProgressStore.show(
                            ctx,
                            uiText(ctx, R.string.runtime_remaining_categories),
                            uiText(ctx, R.string.runtime_value_loaded_value_items, typeLabel, loaded),
                            (absoluteIndex + 1).toLong(),
                            all.size.toLong(),
                        )
                        // Gives a cancellation point between categories.
                        yield()
                    } catch (e: CancellationException) {
                        // Cancellation is rethrown so that a stopped worker isn't reported as a
                        // skipped category.
                        throw e
                    } catch (e: Throwable) {
                        SyncProgressStore.show(
                            ctx,
                            uiText(ctx, R.string.runtime_remaining_categories),
                            uiText(
                                ctx,
                                R.string.runtime_value_skipped_value,
                                typeLabel,
                                e.message ?: uiText(ctx, R.string.runtime_unknown_error_af6321ca),
                            ),
                            (absoluteIndex + 1).toLong(),
                            all.size.toLong(),
                        )
                        Log.w(TAG, "Backfill category skipped type=$type category=$id", e)
                    }
                }
                // Hand the remaining categories to a new worker, or finish once all are processed.
                val nextOffset = offset + BATCH_SIZE
                // With 12 entries, the runs at offsets 0, 5 and 10 handle 5, 5 and 2 categories.
                // The last run computes 15, which is not below 12, so it finishes.
                if (nextOffset < all.size) {
                    SyncScheduler.runProviderBackfill(ctx, nextOffset, false)
                } else {
                    finishProviderBackfill(ctx, catalog, creds)
                }
            }
            Result.success()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            // Ends the chain without setting the completion flag and without scheduling another
            // batch.
            Log.w(TAG, "Provider backfill skipped", e)
            Result.success()
        }
    }

    /**
     * Each step logs its failure and moves on, so the flag and the last sync time are always
     * written unless the coroutine is cancelled. Progress is shown with zero totals during these
     * steps.
     */
    private suspend fun finishProviderBackfill(ctx: Context, catalog: CatalogRepository, creds: XtreamCreds) {
        SyncProgressStore.show(
            ctx,
            uiText(ctx, R.string.runtime_cloud_catalog),
            uiText(ctx, R.string.runtime_final_metadata_sync),
            0L,
            0L,
        )
        try {
            CloudCatalogSyncer.syncIfNeeded(ctx, creds, true)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            Log.w(TAG, "Cloud metadata sync after backfill skipped", e)
        }
        SyncProgressStore.show(
            ctx,
            uiText(ctx, R.string.runtime_cloud_catalog),
            uiText(ctx, R.string.runtime_keep_only_provider_stream_titles),
            0L,
            0L,
        )
        val filtered = try {
            catalog.rebuildMatchedDiscoveryRailsFromCloudCatalog()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            Log.w(TAG, "Cloud/provider filter skipped", e)
            // When the rebuild fails, the completion message reports 0 filtered streams.
            0
        }
        catalog.setProviderBackfillComplete(true)
        AppPrefs.setLastSyncMs(ctx, System.currentTimeMillis())
        SyncProgressStore.complete(
            ctx,
            uiText(ctx, R.string.runtime_cloud_catalog_filtered_value_streams, filtered),
        )
    }

    companion object {
        const val KEY_OFFSET = "offset"
        private const val TAG = "ProviderBackfill"
        private const val BATCH_SIZE = 5
        /**
         * Gives each offset its own name, so each batch has a name different from the one before
         * it.
         */
        fun uniqueName(offset: Int): String = "provider_backfill_$offset"
    }
}
