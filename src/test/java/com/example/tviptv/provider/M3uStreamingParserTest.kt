/*
 * Feeds M3uStreamingParser line sequences and checks the entries it yields. Each entry takes its
 * attributes and title from an #EXTINF line. A URL with no #EXTINF before it takes its title from
 * the URL.
 */
package com.example.tviptv.provider

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class M3uStreamingParserTest {
    @Test fun parsesEntriesWithAttributesAndFallsBackToFileName() {
        val lines = """
            #EXTM3U
            #EXTINF:-1 tvg-id="news.1" group-title="News" tvg-logo=http://logo/1.png,News One
            #EXTGRP:ignored
            http://host/live/u/p/1.ts
            http://host/live/u/p/2.ts?token=x
        """.trimIndent().lineSequence()

        // Two URLs give two entries, and the #EXTGRP line neither adds an entry nor breaks the
        // first. The second URL has no #EXTINF, so its title is the last path segment without the
        // query, 2.ts, and it has no group.
        val entries = M3uStreamingParser().parse(lines).toList()

        assertEquals(2, entries.size)
        assertEquals("News One", entries[0].title)
        assertEquals("News", entries[0].groupTitle)
        assertEquals("news.1", entries[0].tvgId)
        // tvg-logo has no quotes, yet its value stops before the comma that starts the title.
        assertEquals("http://logo/1.png", entries[0].logoUrl)
        assertEquals("2.ts", entries[1].title)
        assertNull(entries[1].groupTitle)
    }

    @Test fun anEmptyQuotedAttributeIsAbsent() {
        val entry = M3uStreamingParser().parse(sequenceOf("#EXTINF:-1 group-title=\"\" tvg-id=\"a\",A", "http://host/a.ts")).single()
        assertNull(entry.groupTitle)
        assertEquals("a", entry.tvgId)
    }
}
