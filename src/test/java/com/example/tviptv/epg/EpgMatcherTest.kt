/*
 * Unit tests of EpgMatcher's name normalizing and its ranking of guide channels against a provider
 * channel name. Ranking uses the 0.82 threshold for automatic matches.
 */
package com.example.tviptv.epg

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class EpgMatcherTest {
    /**
     * Stores the normalized name with the same normalize under test, as the importer would index
     * it.
     */
    private fun row(id: String, name: String) = EpgChannelEntity("src", id, name, EpgMatcher.normalize(name))

    @Test fun normalizeDropsAccentsCountryPrefixAndQuality() {
        // "HR:" and "FHD" are dropped and the rest is lowercased.
        assertEquals("hrt 1", EpgMatcher.normalize("HR: HRT 1 FHD"))
        // Accents are removed, the hyphen becomes a space, and the "[EX-YU]" tag and "HD" are
        // dropped.
        assertEquals("cesko zpravy", EpgMatcher.normalize("[EX-YU] Česko-Zprávy HD"))
        assertEquals("nova", EpgMatcher.normalize("|RS| Nova 4K"))
    }

    @Test fun rankPutsTheSameNameFirstAndHalvesOtherNumbers() {
        val ranked = EpgMatcher.rank("Sport 1 HD", listOf(row("s2", "Sport 2"), row("x", "Weather"), row("s1", "SPORT 1")))
        assertEquals(listOf("s1", "s2", "x"), ranked.map { it.channelId })
        assertEquals(1.0, ranked[0].score, 0.0)
        // Contained name, numbers differ: below the automatic-match threshold of 0.82.
        assertTrue(ranked[1].score < 0.82)
        // A name fully contained in the candidate, with no conflicting number, scores at or above
        // the threshold.
        assertTrue(EpgMatcher.rank("Stub Kids", listOf(row("k", "Stub Kids Plus"))).single().score >= 0.82)
    }
}
