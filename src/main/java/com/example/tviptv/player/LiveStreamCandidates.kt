/*
 * Builds alternate stream URLs that differ only in the live extension, keeping the query string
 * unchanged.
 */
package com.example.tviptv.player

/**
 * The URLs to try for a live stream, the given one first: for a .m3u8, .ts or extensionless
 * stream its .ts, .m3u8 and extensionless twins follow. Never empty.
 */
object LiveStreamCandidates {

    private val liveExtensions = listOf(".m3u8", ".ts")

    fun candidates(url: String): List<String> {
        val path = url.substringBefore('?')
        val query = url.substring(path.length)
        val lastSegment = path.substringAfterLast('/')
        val ext = liveExtensions.firstOrNull { lastSegment.endsWith(it, ignoreCase = true) }
        // Any other extension (e.g. .mp4) is not a live stream shape: only the URL itself.
        if (ext == null && lastSegment.contains('.')) return listOf(url)
        val base = if (ext == null) path else path.dropLast(ext.length)
        // E.g. ".../1.m3u8?t=x" gives ".../1.m3u8?t=x", ".../1.ts?t=x" and ".../1?t=x"; distinct
        // drops the repeated .m3u8 form.
        return listOf(url, "$base.ts$query", "$base.m3u8$query", "$base$query").distinct()
    }
}
