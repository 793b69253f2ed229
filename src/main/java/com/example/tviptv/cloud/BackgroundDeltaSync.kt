/*
 * Runs a background cloud catalog sync that keeps the sync interval, passes force through, and
 * only logs failures.
 */
package com.example.tviptv.cloud

import android.content.Context
import android.util.Log
import com.example.tviptv.prefs.XtreamCreds

private suspend fun backgroundDeltaSync(appContext: Context, creds: XtreamCreds, force: Boolean) {
    runCatching {
        CloudCatalogSyncer.syncInternal(appContext, creds, force = force, respectInterval = true)
    }.onFailure { error ->
        Log.w("CloudCatalogSyncer", "Background cloud delta sync failed: ${error.message}")
    }
}
