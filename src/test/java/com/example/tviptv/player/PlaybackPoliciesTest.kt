/*
 * Plain JUnit tests, without Robolectric, for three playback rules: the order in which retry moves
 * through stream candidates, the URL variants tried for a live stream, and the stepped, clamped
 * subtitle delay with its display text.
 */
package com.example.tviptv.player

import com.example.tviptv.subtitles.SubtitleDelayPolicy
import org.junit.Assert.assertEquals
import org.junit.Test

class PlaybackPoliciesTest {

    @Test fun retryStopsAtTheSmallerOfCandidatesAndAttempts() {
        // With 6 candidates but 3 attempts, indexes 0 and 1 advance and index 2 yields -1; below,
        // only 2 candidates exist, so index 1 already stops despite 8 attempts.
        assertEquals(listOf(1, 2, -1), (0..2).map { PlaybackRetryPolicy.nextCandidateIndex(it, 6, 3) })
        assertEquals(-1, PlaybackRetryPolicy.nextCandidateIndex(1, 2, 8))
    }

    @Test fun liveCandidatesKeepTheGivenUrlFirst() {
        // A /live/ URL gains .ts and extensionless variants after the given one, each keeping the
        // query string; the movie URL is returned alone.
        assertEquals(
            listOf("http://h/live/u/p/5.m3u8?t=1", "http://h/live/u/p/5.ts?t=1", "http://h/live/u/p/5?t=1"),
            LiveStreamCandidates.candidates("http://h/live/u/p/5.m3u8?t=1"),
        )
        assertEquals(listOf("http://h/movie/u/p/5.mp4"), LiveStreamCandidates.candidates("http://h/movie/u/p/5.mp4"))
    }

    @Test fun subtitleDelayStepsGrowWhileHeldAndStayInRange() {
        assertEquals(-50L, SubtitleDelayPolicy.adjust(0L, -1, 0))
        // Held for 30 repeats, one step from 250 ms lands on 1 250 ms, a 1 000 ms step. The same
        // step from 299 900 would pass 300 000, so the result is clamped there.
        assertEquals(1_250L, SubtitleDelayPolicy.adjust(250L, 1, 30))
        assertEquals(300_000L, SubtitleDelayPolicy.adjust(299_900L, 1, 30))
        assertEquals("+1.25 s", SubtitleDelayPolicy.format(1_250L))
        assertEquals("-50 ms", SubtitleDelayPolicy.format(-50L))
    }
}
