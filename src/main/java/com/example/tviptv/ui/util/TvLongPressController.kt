/*
 * Tells a long press on a remote key from a short one. start posts a delayed runnable on the main
 * looper; if it runs before release, fire marks the press as fired and opens a short window in
 * which consumeClick swallows the click. release cancels the timer and reports whether the long
 * action ran, and reset drops all state. The timer callbacks run on the main thread and the fields
 * are unsynchronized, so calls belong on the main thread too.
 */
package com.example.tviptv.ui.util

import android.os.Handler
import android.os.Looper

/**
 * Long press on a remote key: [start] on the first key-down arms a timer, [release] on key-up
 * cancels it and tells whether the long action already ran (so the short action is skipped).
 * [triggerNow] fires at once (key auto-repeat, framework long-click); [consumeClick] swallows the
 * one click that follows a fired long press.
 */
class TvLongPressController(
    private val holdThresholdMs: Long = DEFAULT_HOLD_MS,
    private val onLongPress: (() -> Unit)? = null,
) {
    private val handler = Handler(Looper.getMainLooper())
    /**
     * The armed hold timer, or null when none is pending.
     */
    private var pending: Runnable? = null
    private var fired = false
    private var swallowClick = false
    private val clearSwallow = Runnable { swallowClick = false }

    /**
     * Cancels any earlier timer so only one is armed; the given action replaces onLongPress for
     * this press only.
     */
    fun start(action: (() -> Unit)? = null) {
        cancelTimer()
        fired = false
        val runnable = Runnable {
            // Cleared before firing, so a later cancelTimer has nothing to remove.
            pending = null
            fire(action)
        }
        pending = runnable
        handler.postDelayed(runnable, holdThresholdMs)
    }

    /**
     * Always returns true, so a key handler can return it to consume the event.
     */
    fun triggerNow(action: (() -> Unit)? = null): Boolean {
        cancelTimer()
        // Auto-repeat keeps calling while the key is held; the action runs once per press.
        if (fired) return true
        fire(action)
        return true
    }

    fun release(): Boolean {
        cancelTimer()
        val wasFired = fired
        fired = false
        // The swallow window restarts at key-up because the click follows release. For example, if
        // the press fires at 700 ms and the key comes up at 2000 ms, the window from firing ended
        // at 1050 ms; rescheduling keeps it open until 2350 ms.
        if (wasFired) scheduleSwallowClear()
        return wasFired
    }

    fun consumeClick(): Boolean {
        // Returns true at most once per fired press.
        if (!swallowClick) return false
        swallowClick = false
        return true
    }

    fun reset() {
        cancelTimer()
        handler.removeCallbacks(clearSwallow)
        fired = false
        swallowClick = false
    }

    private fun fire(action: (() -> Unit)?) {
        fired = true
        swallowClick = true
        scheduleSwallowClear()
        (action ?: onLongPress)?.invoke()
    }

    // Only the click that the same press produces is swallowed, not the next normal click.
    private fun scheduleSwallowClear() {
        // Removing before posting keeps a single pending clear, timed from the latest call.
        handler.removeCallbacks(clearSwallow)
        handler.postDelayed(clearSwallow, CLICK_SWALLOW_MS)
    }

    private fun cancelTimer() {
        pending?.let(handler::removeCallbacks)
        pending = null
    }

    private companion object {
        /**
         * How long, in milliseconds, a key must be held before the long action fires.
         */
        const val DEFAULT_HOLD_MS = 700L
        const val CLICK_SWALLOW_MS = 350L
    }
}
