/*
 * Decides from the last stored sync time whether the 48-hour catalog refresh should run now.
 */
package com.example.tviptv.sync

import java.util.concurrent.TimeUnit

/** When the 48-hour catalog refresh (SyncScheduler) is due. */
object CatalogRefreshPolicy {
    /**
     * With a 15-minute tolerance, a refresh is due from 47 h 45 min. A lastSyncMs later than nowMs
     * gives a negative gap and is not due.
     */
    private val REFRESH_INTERVAL_MS = TimeUnit.HOURS.toMillis(48)

    /**
     * Due when no sync was ever stored, or when 48 hours less the tolerance have passed; the
     * periodic request passes its 15-minute flex window as the tolerance.
     */
    fun isDue(lastSyncMs: Long, nowMs: Long, earlyToleranceMs: Long = 0L): Boolean =
        lastSyncMs <= 0L || nowMs - lastSyncMs >= REFRESH_INTERVAL_MS - earlyToleranceMs
}
