/*
 * Robolectric tests for EpgTextDecoder.clean: Base64 text comes back as plain text, text that is
 * already plain is only trimmed, and null becomes an empty string.
 */
package com.example.tviptv.xtream

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class EpgTextDecoderTest {
    @Test fun decodesBase64EpgTextToPlainText() {
        // "Evening News" and "Tom & Jerry" in Base64, as Xtream's short EPG sends titles
        assertEquals("Evening News", EpgTextDecoder.clean("RXZlbmluZyBOZXdz"))
        assertEquals("Tom & Jerry", EpgTextDecoder.clean("VG9tICZhbXA7IEplcnJ5"))
    }

    @Test fun leavesPlainTextAlone() {
        assertEquals("Weather", EpgTextDecoder.clean("Weather"))
        // Only the surrounding spaces go; the colon and the inner space stay.
        assertEquals("Match: Final", EpgTextDecoder.clean(" Match: Final "))
        assertEquals("", EpgTextDecoder.clean(null))
    }
}
