/*
 * Loads one movie or series category from the provider in the background, reading the type name
 * and category id from its input data. It shows progress 0 of 1 before the load, then 1 of 1 with
 * the local item count after it, or a skipped message if the load throws. Missing credentials or
 * an unknown type end the work without loading. Every outcome except cancellation reports success,
 * so WorkManager never retries it.
 */
package com.example.tviptv.sync

import android.content.Context
import android.util.Log
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.example.tviptv.AppPrefs
import com.example.tviptv.R
import com.example.tviptv.ServiceLocator
import com.example.tviptv.db.CatalogType
import com.example.tviptv.localization.uiText
import kotlinx.coroutines.flow.first
import java.util.concurrent.CancellationException

/** Loads one provider category (SyncScheduler.runProviderCategoryLoad). */
class ProviderCategoryWorker(
    appContext: Context,
    params: WorkerParameters
) : CoroutineWorker(appContext, params) {

    override suspend fun doWork(): Result {
        val ctx = applicationContext
        val creds = AppPrefs.credsFlow(ctx).first() ?: return Result.success()
        // The type must match a CatalogType name exactly. Anything else, or a missing key, returns
        // success without loading.
        val type = inputData.getString(KEY_TYPE)?.let { name -> CatalogType.entries.firstOrNull { it.name == name } }
            ?: return Result.success()
        // A missing id reads as 0.
        val categoryId = inputData.getLong(KEY_CATEGORY_ID, 0L)
        // Every type other than MOVIE gets the series label.
        val typeLabel = uiText(
            ctx,
            if (type == CatalogType.MOVIE) R.string.runtime_movies_label else R.string.runtime_series_label,
        )
        return try {
            val catalog = ServiceLocator.getCatalogRepository(ctx, creds)
            SyncProgressStore.show(
                ctx,
                uiText(ctx, R.string.runtime_provider),
                uiText(ctx, R.string.runtime_value_category_value, typeLabel, categoryId),
                0L,
                1L,
            )
            catalog.ensureCategoryFresh(type, categoryId)
            // The count is read from local storage after ensureCategoryFresh returns, so it
            // reflects what the load stored.
            val loaded = catalog.categoryLocalCount(type, categoryId)
            SyncProgressStore.show(
                ctx,
                uiText(ctx, R.string.runtime_provider),
                uiText(ctx, R.string.runtime_value_loaded_value_items, typeLabel, loaded),
                1L,
                1L,
            )
            Result.success()
        } catch (ce: CancellationException) {
            throw ce
        } catch (e: Throwable) {
            Log.w(TAG, "Category load skipped type=$type category=$categoryId", e)
            // The error message, or a fallback text when it has none, is shown with progress
            // marked complete at 1 of 1.
            SyncProgressStore.show(
                ctx,
                uiText(ctx, R.string.runtime_provider),
                uiText(
                    ctx,
                    R.string.runtime_value_skipped_value,
                    typeLabel,
                    e.message ?: uiText(ctx, R.string.runtime_unknown_error_af6321ca),
                ),
                1L,
                1L,
            )
            Result.success()
        }
    }

    companion object {
        private const val TAG = "ProviderCategory"
        const val KEY_TYPE = "type"
        const val KEY_CATEGORY_ID = "category_id"
        /**
         * Example: MOVIE and 42 give "provider_category_MOVIE_42", one name per type and category.
         */
        fun uniqueName(type: CatalogType, categoryId: Long): String = "provider_category_${type.name}_$categoryId"
    }
}
