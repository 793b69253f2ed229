package com.example.tviptv.provider

/**
 * Parser M3U streaming (non-materializza tutto in RAM).
 *
 * Parsea entry come:
 * #EXTINF:-1 tvg-id="..." tvg-name="..." group-title="News" tvg-logo="...",Titolo
 * http://host/path/to/stream.ts
 *
 * Esempio d'uso:
 * ```
 * File("playlist.m3u").useLines { lines ->
 *   M3uStreamingParser().parse(lines)
 *     .forEach { entry -> /* insert/process */ }
 * }
 * ```
 */
class M3uStreamingParser {

  data class Entry(
    val title: String,
    val url: String,
    val groupTitle: String? = null,
    val logoUrl: String? = null,
    val tvgId: String? = null,
    val tvgName: String? = null,
    val rawInfo: String = ""
  )

  fun parse(lines: Sequence<String>): Sequence<Entry> {
    /**
     * Lazy: lines are read only while the result is iterated, so iterate inside useLines.
     */
    return sequence {
      var currentInfo: String? = null
      lines.forEach { rawLine ->
        val line = rawLine.trim()
        if (line.isBlank() || line == "#EXTM3U") return@forEach

        when {
          line.startsWith("#EXTINF", ignoreCase = true) -> {
            currentInfo = line
          }
          // Other # lines, e.g. #EXTGRP, are ignored and keep currentInfo for the next URL.
          !line.startsWith("#") -> {
            val info = currentInfo
            // Le info #EXTINF valgono solo per la riga URL successiva.
            currentInfo = null
            val title = parseTitle(info).ifBlank { line.substringAfterLast('/').substringBefore('?') }
            if (title.isNotBlank()) {
              yield(
                Entry(
                  title = title,
                  url = line,
                  groupTitle = parseAttr(info, "group-title"),
                  logoUrl = parseAttr(info, "tvg-logo"),
                  tvgId = parseAttr(info, "tvg-id"),
                  tvgName = parseAttr(info, "tvg-name"),
                  rawInfo = info.orEmpty()
                )
              )
            }
          }
        }
      }
    }
  }

  private fun parseTitle(info: String?): String {
    if (info.isNullOrBlank()) return ""
    // Titolo: la parte dopo la prima virgola fuori dalle virgolette.
    var quoted = false
    val comma = info.indexOfFirst { c -> if (c == '"') quoted = !quoted; c == ',' && !quoted }
    return if (comma < 0) "" else info.substring(comma + 1).trim()
  }

  private fun parseAttr(info: String?, key: String): String? {
    if (info.isNullOrBlank()) return null
    // Quoted value first; if absent or blank, an unquoted value up to whitespace or comma (a
    // quote can't start one, so an empty quoted value gives null).
    val pattern = Regex("\\b" + Regex.escape(key) + "\\s*=\\s*\\\"([^\\\"]*)\\\"", RegexOption.IGNORE_CASE)
    return pattern.find(info)?.groupValues?.getOrNull(1)?.trim()?.takeIf { it.isNotBlank() }
      ?: Regex("\\b" + Regex.escape(key) + "\\s*=\\s*([^\\s,\\\"][^\\s,]*)", RegexOption.IGNORE_CASE)
        .find(info)
        ?.groupValues
        ?.getOrNull(1)
        ?.trim()
        ?.takeIf { it.isNotBlank() }
  }
}
