/*
 * Posts a heartbeat carrying a persisted installation UUID and the build's version code and name,
 * at most once per 30 seconds unless forced, and returns the latest successful stats response. A
 * timestamp check without the lock answers from the cache first. Then the mutex serializes the
 * network call and repeats the check, so callers that were waiting reuse a heartbeat that just
 * finished.
 */
package com.example.tviptv.cloud

import android.content.Context
import com.example.tviptv.BuildConfig
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Sends anonymous device heartbeats and keeps the last stats.
 * Installation IDs are random UUIDs.
 */
object DevicePresenceManager {
    private const val PREFS_NAME = "delta_device_presence"
    private const val KEY_INSTALLATION_ID = "installation_id"
    private const val MIN_HEARTBEAT_INTERVAL_MS = 30_000L

    private val heartbeatMutex = Mutex()

    @Volatile
    private var lastHeartbeatAtMs: Long = 0L

    @Volatile
    private var lastStats: CloudDeviceStatsResponse? = null

    suspend fun heartbeat(context: Context, force: Boolean = false): CloudDeviceStatsResponse? {
        if (!IptvCloudConfig.ENABLED) return null
        val app = context.applicationContext
        val now = System.currentTimeMillis()
        if (!force && now - lastHeartbeatAtMs < MIN_HEARTBEAT_INTERVAL_MS) {
            return lastStats
        }
        return heartbeatMutex.withLock {
            val stamped = System.currentTimeMillis()
            if (!force && stamped - lastHeartbeatAtMs < MIN_HEARTBEAT_INTERVAL_MS) {
                return@withLock lastStats
            }
            val response = try {
                IptvCloudClient.api(app).deviceHeartbeat(
                    appKey = IptvCloudConfig.APP_KEY,
                    body = CloudDeviceHeartbeatRequest(
                        installationId = installationId(app),
                        versionCode = BuildConfig.VERSION_CODE.toLong(),
                        versionName = BuildConfig.VERSION_NAME,
                    ),
                )
            } catch (ce: CancellationException) {
                // Cancellation is rethrown so the coroutine still stops; any other failure,
                // including an HTTP error status, becomes null.
                throw ce
            } catch (_: Exception) {
                null
            }
            // The stamp is set even after a failure, so a failed call also holds off unforced
            // retries for 30 seconds; for example, after a failure at 0 s, a call at 10 s returns
            // the older lastStats, which may still be null.
            lastHeartbeatAtMs = stamped
            if (response != null && response.ok) {
                lastStats = response
                response
            } else {
                lastStats
            }
        }
    }

    private fun installationId(context: Context): String {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // A stored value is reused only if it parses as a UUID; otherwise a fresh one is created
        // and saved with apply, which writes asynchronously.
        prefs.getString(KEY_INSTALLATION_ID, null)?.let { existing ->
            if (runCatching { UUID.fromString(existing) }.isSuccess) return existing
        }
        return UUID.randomUUID().toString().also { created ->
            prefs.edit().putString(KEY_INSTALLATION_ID, created).apply()
        }
    }
}
