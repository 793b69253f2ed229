package com.example.tviptv.epg

import java.text.Normalizer
import java.util.Locale

/** Matches provider channel names with guide channel names. */
object EpgMatcher {
    private val MARKS = Regex("\\p{M}+")
    /** "HR:", "HR |", "[EX-YU]" in front of a name say where a channel is listed, not which it is. */
    private val PREFIX = Regex("^\\s*(\\[[^\\]]*]|\\|?[a-z]{2,3}(-[a-z]{2,3})?\\s*[:|])\\s*")
    private val NON_ALNUM = Regex("[^a-z0-9]+")
    private val QUALITY = setOf("hd", "fhd", "uhd", "sd", "4k", "hevc", "h265", "h264", "fullhd", "backup", "raw")
    private val DIGITS = Regex("\\d+")

    /** Lower case, without accents, country prefix and picture-quality words, words split by single spaces. */
    fun normalize(value: String): String {
        var s = Normalizer.normalize(value.lowercase(Locale.ROOT), Normalizer.Form.NFD).replace(MARKS, "")
            .replace('đ', 'd').replace('ø', 'o').replace('ł', 'l').replace("ß", "ss")
        while (true) {
            val cut = s.replace(PREFIX, "")
            if (cut == s) break
            s = cut
        }
        return s.replace(NON_ALNUM, " ").split(' ').filter { it.isNotBlank() && it !in QUALITY }.joinToString(" ")
    }

    /**
     * Candidates best first, each scored 0..1: the same name 1.0, the same letters without spaces
     * 0.97, one name inside the other 0.75..0.95 by length, else the share of common letter pairs.
     * Names whose numbers differ ("Sport 1", "Sport 2") get half their score.
     */
    fun rank(query: String, rows: List<EpgChannelEntity>): List<EpgChannelCandidate> {
        val q = normalize(query)
        if (q.isBlank()) return emptyList()
        return rows.map { row ->
            EpgChannelCandidate(row.sourceId, row.channelId, row.displayName, score(q, row.normalizedName.ifBlank { normalize(row.displayName) }))
        }.sortedWith(compareByDescending<EpgChannelCandidate> { it.score }.thenBy { it.displayName })
    }

    private fun score(q: String, name: String): Double {
        if (name.isBlank()) return 0.0
        if (q == name) return 1.0
        val a = q.replace(" ", "")
        val b = name.replace(" ", "")
        val base = when {
            a == b -> 0.97
            a.contains(b) || b.contains(a) -> 0.75 + 0.2 * minOf(a.length, b.length) / maxOf(a.length, b.length)
            else -> dice(a, b)
        }
        val sameNumbers = DIGITS.findAll(q).map { it.value }.toList() == DIGITS.findAll(name).map { it.value }.toList()
        return if (sameNumbers) base else base / 2
    }

    private fun dice(a: String, b: String): Double {
        if (a.length < 2 || b.length < 2) return 0.0
        val pairs = a.windowed(2).groupingBy { it }.eachCount().toMutableMap()
        var common = 0
        b.windowed(2).forEach { p ->
            val n = pairs[p] ?: 0
            if (n > 0) { common++; pairs[p] = n - 1 }
        }
        return 2.0 * common / (a.length - 1 + b.length - 1)
    }
}
