/*
 * Keeps one sync-progress record in a private SharedPreferences file, so workers can publish
 * progress and the UI can poll it. show writes a stage with optional counts, complete writes a
 * finished 1/1 record, and clear only turns the active flag off. Each of these also stamps the
 * update time. read uses that time to decide whether the record still counts as active. Writes go
 * through apply, so they are not flushed to disk before the call returns.
 */
package com.example.tviptv.sync

import android.content.Context
import com.example.tviptv.R
import com.example.tviptv.localization.uiText
import kotlin.math.roundToInt
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn

object SyncProgressStore {
    private const val PREFS = "delta_sync_progress"
    private const val KEY_ACTIVE = "active"
    private const val KEY_TITLE = "title"
    private const val KEY_DETAIL = "detail"
    private const val KEY_DONE = "done"
    private const val KEY_TOTAL = "total"
    private const val KEY_UPDATED_AT = "updated_at"
    /**
     * A record older than three minutes is inactive, whatever its counts.
     */
    private const val STALE_MS = 3 * 60 * 1000L
    // A stage that reported full progress, or one without a count, is treated
    // as inactive once it has not reported again for these intervals.
    private const val DONE_HIDE_MS = 8_000L
    private const val INDETERMINATE_HIDE_MS = 25_000L

    data class Snapshot(
        val active: Boolean,
        val title: String,
        val detail: String,
        val done: Long,
        val total: Long,
        val updatedAt: Long
    ) {
        val hasCount: Boolean get() = total > 0L
        val countLabel: String get() = if (hasCount) "$done/$total" else "Working…"
        /**
         * Done is clamped to the range 0 to total before dividing, so 2 of 3 gives 667 and 5 of 3
         * gives 1000.
         */
        val progressPermille: Int get() = if (total <= 0L) 0 else ((done.coerceIn(0, total).toDouble() / total.toDouble()) * 1000.0).roundToInt()
    }

    /**
     * Negative counts are stored as zero, and a total of zero marks the stage as having no count.
     */
    fun show(context: Context, title: String, detail: String, done: Long = 0, total: Long = 0) {
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putBoolean(KEY_ACTIVE, true)
            .putString(KEY_TITLE, title)
            .putString(KEY_DETAIL, detail)
            .putLong(KEY_DONE, done.coerceAtLeast(0))
            .putLong(KEY_TOTAL, total.coerceAtLeast(0))
            .putLong(KEY_UPDATED_AT, System.currentTimeMillis())
            .apply()
    }

    /**
     * Writes done and total as 1, so read hides this record once it is older than DONE_HIDE_MS.
     */
    fun complete(context: Context, detail: String? = null) {
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putBoolean(KEY_ACTIVE, true)
            .putString(KEY_TITLE, uiText(context, R.string.runtime_catalog))
            .putString(KEY_DETAIL, detail ?: uiText(context, R.string.runtime_completed))
            .putLong(KEY_DONE, 1)
            .putLong(KEY_TOTAL, 1)
            .putLong(KEY_UPDATED_AT, System.currentTimeMillis())
            .apply()
    }

    /**
     * Title, detail and counts are kept, so read still returns them, but with active false.
     */
    fun clear(context: Context) {
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putBoolean(KEY_ACTIVE, false)
            .putLong(KEY_UPDATED_AT, System.currentTimeMillis())
            .apply()
    }

    fun read(context: Context): Snapshot {
        val prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val updatedAt = prefs.getLong(KEY_UPDATED_AT, 0L)
        val now = System.currentTimeMillis()
        val done = prefs.getLong(KEY_DONE, 0L)
        val total = prefs.getLong(KEY_TOTAL, 0L)
        // For example, 3 of 3 last updated nine seconds ago is past the eight-second limit, so the
        // snapshot is inactive.
        val completeButStuck = total > 0L && done >= total && now - updatedAt > DONE_HIDE_MS
        val indeterminateStuck = total <= 0L && now - updatedAt > INDETERMINATE_HIDE_MS
        // An update time of zero means nothing was ever written.
        val freshEnough = updatedAt > 0L && now - updatedAt <= STALE_MS && !completeButStuck && !indeterminateStuck
        return Snapshot(
            active = prefs.getBoolean(KEY_ACTIVE, false) && freshEnough,
            title = prefs.getString(KEY_TITLE, uiText(context, R.string.runtime_catalog)).orEmpty().ifBlank { uiText(context, R.string.runtime_catalog) },
            detail = prefs.getString(KEY_DETAIL, uiText(context, R.string.runtime_loading_ellipsis)).orEmpty().ifBlank { uiText(context, R.string.runtime_loading_ellipsis) },
            done = done,
            total = total,
            updatedAt = updatedAt
        )
    }
}
