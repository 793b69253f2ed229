/*
 * Computes the next playback candidate index to try after a failure.
 */
package com.example.tviptv.player

/**
 * Which playback candidate to try after a failure: the next one, as long as fewer than
 * min(candidateCount, maxAttempts) have been tried; -1 when none is left.
 */
object PlaybackRetryPolicy {

    fun nextCandidateIndex(currentIndex: Int, candidateCount: Int, maxAttempts: Int): Int {
        val next = currentIndex + 1
        // E.g. 4 candidates with maxAttempts 2: index 0 gives 1, index 1 gives -1; maxAttempts
        // below 1 counts as 1.
        return if (next < minOf(candidateCount, maxAttempts.coerceAtLeast(1))) next else -1
    }
}
