/*
 * Pure parsing helpers for identity settings: custom header text becomes a map, and host lists
 * become a set that decides which requests get the provider-only headers.
 */
package com.example.tviptv.net

data class ParsedCustomHeaders(val headers: Map<String, String>)

object DeviceIdentityRules {

    /**
     * One "Name: Value" per line; lines without a name or a colon are skipped.
     */
    fun parseCustomHeaders(raw: String): ParsedCustomHeaders {
        val headers = linkedMapOf<String, String>()
        // A later line with the same name replaces the earlier value but keeps its first position;
        // e.g. "X-A: 1" then "X-A: 2" gives X-A=2. Names containing whitespace are dropped.
        raw.lineSequence().map { it.trim() }.filter { it.isNotBlank() }.forEach { line ->
            val name = line.substringBefore(':', "").trim()
            if (name.isNotBlank() && name.none { it.isWhitespace() }) {
                headers[name] = line.substringAfter(':').trim()
            }
        }
        return ParsedCustomHeaders(headers)
    }

    /**
     * The provider's host plus the hosts listed in [extra] (separated by commas, spaces or lines;
     * a scheme or path is dropped), lower-cased.
     */
    fun allowedHosts(providerHost: String?, extra: String): Set<String> {
        val out = linkedSetOf<String>()
        providerHost?.trim()?.lowercase()?.takeIf { it.isNotBlank() }?.let { out += it }
        extra.split(',', ';', ' ', '\n', '\t').map { it.trim() }.filter { it.isNotBlank() }.forEach { entry ->
            val host = entry.substringAfter("://").substringBefore('/').substringBefore(':').lowercase()
            if (host.isNotBlank()) out += host
        }
        return out
    }

    /**
     * A host matches an entry equal to it or a parent domain of it ("*.cdn.example" and
     * "cdn.example" both allow "a.cdn.example").
     */
    fun hostIsAllowed(host: String, allowed: Set<String>): Boolean {
        val h = host.trim().lowercase()
        return allowed.any { entry ->
            val domain = entry.removePrefix("*.")
            // The dot in the suffix check keeps "mycdn.example" from matching "cdn.example".
            h == domain || h.endsWith(".$domain")
        }
    }
}
