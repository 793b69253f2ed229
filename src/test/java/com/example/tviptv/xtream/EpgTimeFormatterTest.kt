/*
 * Checks EpgTimeFormatter.dialogLine: with a 60-minute offset, 20:00 and 21:30 become 21:00–22:30,
 * and a blank title is replaced by the given label after two spaces.
 */
package com.example.tviptv.xtream

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class EpgTimeFormatterTest {
    @Test fun textTimesAreShiftedByTheOffsetAndBlankTitlesLabelled() {
        val listing = EpgListing(title = " ", start = "2024-01-01 20:00:00", end = "2024-01-01 21:30:00")
        assertEquals("21:00–22:30  (no title)", EpgTimeFormatter.dialogLine(listing, offsetMinutes = 60, emptyTitleLabel = "(no title)"))
    }
}
