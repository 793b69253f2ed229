/*
 * Plain JVM tests for the text rules applied to provider data: masking credentials in URLs and log
 * text, splitting provider titles into title, year, season and episode, building search keys, and
 * filtering catalog categories and titles. Each case pairs a literal input with its exact output,
 * so the assertions double as worked examples of each rule.
 */
package com.example.tviptv.util

import com.example.tviptv.security.SensitiveDataRedactor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class TitleTextRulesTest {

    @Test
    fun redactorHidesCredentialsInUrlsAndText() {
        // The path segments after /live/ that hold user name and password become ***, while host,
        // port, stream id and extension stay.
        assertEquals(
            "http://host:8080/live/***/***/123.m3u8",
            SensitiveDataRedactor.redact("http://host:8080/live/john/s3cret/123.m3u8"),
        )
        // Only the values of username and password are masked; action is kept.
        assertEquals(
            "GET /player_api.php?username=***&password=***&action=get_live_streams",
            SensitiveDataRedactor.redact("GET /player_api.php?username=john&password=s3cret&action=get_live_streams"),
        )
        // A MAC address, the token after Bearer and the user:pass before @ each collapse to a
        // single ***.
        assertEquals(
            "portal mac *** Authorization: Bearer *** via http://***@host/",
            SensitiveDataRedactor.redact("portal mac 00:1A:79:AB:CD:EF Authorization: Bearer abc.def via http://u:p@host/"),
        )
        assertEquals("", SensitiveDataRedactor.redact(null))
    }

    @Test
    fun providerTitlesAreParsed() {
        // The language prefix before |, the bracketed quality tag, the year and the S02E03 code
        // are split out; the text after the dash becomes the episode title.
        val episode = MediaTitleNormalizer.parse("EN | The Office (2005) S02E03 - Office Olympics [FHD]")
        assertEquals("The Office", episode.cleanTitle)
        assertEquals(2005, episode.year)
        assertEquals(2 to 3, episode.season to episode.episode)
        assertEquals("Office Olympics", episode.episodeTitle)
        assertTrue(episode.isSeries())
        // displayTitle rebuilds the parts as title (year) - S02E03 - episode title, with two-digit
        // season and episode.
        assertEquals("The Office (2005) - S02E03 - Office Olympics", episode.displayTitle)

        // A bare year without parentheses still counts as the year, and 1080p is dropped from the
        // title.
        val movie = MediaTitleNormalizer.parse("Heat 1995 1080p")
        assertEquals("Heat" to 1995, movie.cleanTitle to movie.year)
        assertFalse(movie.isSeries())
        // A number that cannot be a release year, or a title that is only a year, stays the title.
        assertNull(MediaTitleNormalizer.parse("Blade Runner 2049").year)
        assertEquals("1917", MediaTitleNormalizer.parse("1917").cleanTitle)
    }

    @Test
    fun searchKeyIgnoresCaseAccentsYearAndPunctuation() {
        // Accents are folded, case is lowered and the parenthesised year removed.
        assertEquals("amelie", MediaTitleNormalizer.normalizedSearchKey("Amélie (2001)"))
        // Hyphens and colons act as separators, so both forms give one key.
        assertEquals(
            MediaTitleNormalizer.normalizedSearchKey("Spider-Man: No Way Home"),
            MediaTitleNormalizer.normalizedSearchKey("spider man no way home"),
        )
        assertEquals("", MediaTitleNormalizer.normalizedSearchKey("---"))
        assertTrue(MediaTitleNormalizer.isBadDisplayTitle("#####"))
    }

    @Test
    fun catalogFilterSkipsSeparatorsBlanksAndAdultFlags() {
        assertTrue(MediaCatalogFilter.shouldSkipCategory("===== VOD ====="))
        assertFalse(MediaCatalogFilter.shouldSkipCategory(null))
        assertFalse(MediaCatalogFilter.shouldSkipCategory("Action"))
        assertTrue(MediaCatalogFilter.shouldSkipTitle(" "))
        // A second argument of "1" is enough to skip an otherwise normal title, while Drama is
        // not.
        assertTrue(MediaCatalogFilter.shouldSkipTitle("Some film", "1"))
        assertFalse(MediaCatalogFilter.shouldSkipTitle("Some film", "Drama"))
        assertTrue(MediaCatalogFilter.isArabicText("أفلام"))
        assertEquals("Dark (2017)", DisplayTextUtil.titleWithYear("Dark", 2017))
        // The year is not appended a second time when the title already ends with it.
        assertEquals("Dark (2017)", DisplayTextUtil.titleWithYear("Dark (2017)", 2017))
    }
}
