/*
 * Runs a WorkManager job that asks the catalog repository for a non-forced full cloud catalog
 * preload, but only when credentials are saved. Every path except cancellation ends in success, so
 * WorkManager never retries a failed warm-up.
 */
package com.example.tviptv.sync

import android.content.Context
import android.util.Log
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.example.tviptv.AppPrefs
import com.example.tviptv.ServiceLocator
import kotlinx.coroutines.flow.first
import java.util.concurrent.CancellationException

class MetadataWarmupWorker(
    appContext: Context,
    params: WorkerParameters,
) : CoroutineWorker(appContext, params) {
    companion object {
        const val UNIQUE_NAME = "metadata_warmup"
        private const val TAG = "MetadataWarmupWorker"
    }

    override suspend fun doWork(): Result {
        return try {
            val ctx = applicationContext
            // With no saved credentials, the job succeeds without doing any work.
            val creds = AppPrefs.credsFlow(ctx).first()
                ?: return Result.success()
            val catalogRepository = ServiceLocator.getCatalogRepository(ctx, creds)
            // Ошибка прогрева не влияет на результат воркера
            runCatching { catalogRepository.preloadFullCloudCatalog(false) }
            Result.success()
        } catch (e: CancellationException) {
            // Cancellation is rethrown so WorkManager can stop the coroutine instead of recording
            // a success.
            throw e
        } catch (e: Throwable) {
            // Не рушим воркер.
            Log.w(TAG, "Metadata warm-up skipped", e)
            Result.success()
        }
    }
}
