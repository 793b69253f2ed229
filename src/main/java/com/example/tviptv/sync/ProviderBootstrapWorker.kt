/*
 * Runs as a coroutine background job that loads the category lists for the live, movie and series
 * catalogs one after another, publishing progress to SyncProgressStore before and after each
 * phase. With no stored credentials it finishes at once. A failed phase is logged and the next one
 * still runs, while cancellation is rethrown so the job can stop. Every path that is not cancelled
 * returns success.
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
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.first

class ProviderBootstrapWorker(
    appContext: Context,
    params: WorkerParameters
) : CoroutineWorker(appContext, params) {

    override suspend fun doWork(): Result {
        val context = applicationContext
        val creds = AppPrefs.credsFlow(context).first() ?: return Result.success()

        try {
            val repo = ServiceLocator.getCatalogRepository(context, creds)
            val phases = listOf(
                CatalogType.LIVE to uiText(context, R.string.runtime_tv_categories),
                CatalogType.MOVIE to uiText(context, R.string.runtime_movie_categories),
                CatalogType.SERIES to uiText(context, R.string.runtime_series_categories)
            )

            // Progress shows the index before a phase and index plus one after it, so with three
            // phases the series step shows 2/3 and then 3/3.
            phases.forEachIndexed { index, (type, label) ->
                SyncProgressStore.show(context, uiText(context, R.string.runtime_provider), label, index.toLong(), phases.size.toLong())
                runCatching { repo.ensureCategoriesLoaded(type) }
                    .onFailure { ex ->
                        if (ex is CancellationException) throw ex
                        Log.w(TAG, "$label bootstrap skipped", ex)
                    }
                SyncProgressStore.show(context, uiText(context, R.string.runtime_provider), uiText(context, R.string.runtime_value_ready, label), index + 1L, phases.size.toLong())
            }

            // The sync time is recorded even when every phase failed, because phase errors are
            // caught above.
            AppPrefs.setLastSyncMs(context, System.currentTimeMillis())
            return Result.success()
        } catch (ce: CancellationException) {
            throw ce
        } catch (t: Throwable) {
            Log.w(TAG, "Provider bootstrap skipped", t)
            return Result.success()
        }
    }

    companion object {
        const val UNIQUE_NAME = "provider_bootstrap"
        const val KEY_FORCE = "force"
        private const val TAG = "ProviderBootstrap"
    }
}
