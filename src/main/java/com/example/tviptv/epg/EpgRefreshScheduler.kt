package com.example.tviptv.epg

import android.content.Context
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import com.example.tviptv.AppPrefs
import kotlinx.coroutines.flow.first

/** Runs the guide refresh (provider XMLTV first, then the outside sources) in WorkManager. */
object EpgRefreshScheduler {
    private const val UNIQUE_NOW = "epg_refresh_now"
    private const val UNIQUE_CATCH_UP = "epg_refresh_catch_up"
    private const val STALE_MS = 24 * 60 * 60_000L

    /** Settings' "Refresh EPG": replaces a queued refresh with this one. */
    fun runNow(context: Context, force: Boolean) = enqueue(context, UNIQUE_NOW, ExistingWorkPolicy.REPLACE, force)

    /**
     * On Home's start: queues a normal refresh when no guide download (short EPG of single channels
     * aside) succeeded within a day. KEEP adds none while one is pending.
     */
    suspend fun catchUpIfNeeded(context: Context) {
        val lastSuccess = EpgDatabase.get(context).sourceStateDao().list()
            .filterNot { it.sourceId.startsWith("provider-short:") }
            .maxOfOrNull { it.lastSuccessAt } ?: 0L
        if (System.currentTimeMillis() - lastSuccess in 0 until STALE_MS) return
        enqueue(context, UNIQUE_CATCH_UP, ExistingWorkPolicy.KEEP, false)
    }

    private fun enqueue(context: Context, name: String, policy: ExistingWorkPolicy, force: Boolean) {
        val request = OneTimeWorkRequestBuilder<EpgRefreshWorker>()
            .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
            .setInputData(workDataOf(EpgRefreshWorker.KEY_FORCE to force))
            .build()
        WorkManager.getInstance(context).enqueueUniqueWork(name, policy, request)
    }
}

class EpgRefreshWorker(appContext: Context, params: WorkerParameters) : CoroutineWorker(appContext, params) {
    companion object {
        const val KEY_FORCE = "force"
    }

    override suspend fun doWork(): Result {
        // Without a signed-in provider there is no guide to refresh.
        val creds = AppPrefs.credsFlow(applicationContext).first() ?: return Result.success()
        val report = EpgImporter(applicationContext).refreshAll(creds, inputData.getBoolean(KEY_FORCE, false))
        // Only a run in which every download failed is tried again later.
        return if (report.refreshed.isEmpty() && report.skipped.isEmpty() && report.errors.isNotEmpty()) Result.retry() else Result.success()
    }
}
