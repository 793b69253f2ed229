/*
 * Runs one cloud catalog sync right after Xtream credentials are saved, without the sync's wait
 * interval, and logs each result counter. Any exception is caught and logged as a warning, so the
 * caller is never interrupted.
 */
package com.example.tviptv.cloud

import android.content.Context
import android.util.Log
import com.example.tviptv.prefs.XtreamCreds

private suspend fun afterXtreamSaveSync(appContext: Context, creds: XtreamCreds) {
    runCatching {
        // force is false, so a matching catalog is not re-sent. respectInterval is false, so the
        // sync runs even if one ran recently.
        val result = CloudCatalogSyncer.syncInternal(appContext, creds, force = false, respectInterval = false)
        Log.i(
            "CloudCatalogSyncer",
            "Delta sync after save: movies=${result.moviesRead}, series=${result.seriesRead}, accepted=${result.accepted}, skipped=${result.skippedSame}, added=${result.added}, updated=${result.updated}, removed=${result.removed}, metadataQueued=${result.metadataQueued}, jobs=${result.jobIds.size}, error=${result.error}"
        )
    }.onFailure { error ->
        Log.w("CloudCatalogSyncer", "Delta sync after save failed: ${error.message}")
    }
}
