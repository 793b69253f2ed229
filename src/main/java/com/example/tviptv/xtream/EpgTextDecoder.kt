/*
 * Cleans EPG title and description text that may arrive HTML-escaped, Base64-encoded, or both.
 * clean trims the text and decodes HTML first. It tries Base64 only when looksLikeBase64 passes,
 * and keeps the decoded form only if isPlausibleText accepts it. Then it decodes HTML again and
 * trims. Each step falls back to its input on failure, so odd text comes back unchanged instead of
 * throwing.
 */
package com.example.tviptv.xtream

import android.os.Build
import android.text.Html
import android.util.Base64

object EpgTextDecoder {

    fun clean(value: String?): String {
        if (value.isNullOrBlank()) return ""

        val decoded = value.trim()
            .decodeHtml()
            .decodeBase64IfNeeded()

        // The second HTML pass handles markup or entities found inside a decoded Base64 payload.
        return decoded
            .decodeHtml()
            .trim()
    }

    /**
     * Only title and description are cleaned; the other fields are copied unchanged.
     */
    fun cleanListing(listing: EpgListing): EpgListing =
        listing.copy(
            title = clean(listing.title),
            description = clean(listing.description),
        )

    private fun String.decodeBase64IfNeeded(): String {
        val clean = trim()

        if (!looksLikeBase64(clean)) return this

        val normalized = clean
            .replace("\n", "")
            .replace("\r", "")
            .replace("\t", "")

        // Restores any missing padding. A length of 10 gives 10 mod 4 = 2, so two '=' signs are
        // added, while a multiple of 4 gives (4 - 0) mod 4 = 0.
        val padding = "=".repeat((4 - normalized.length % 4) % 4)
        val padded = normalized + padding

        // The standard alphabet is tried first, with URL_SAFE as the fallback for text that uses -
        // and _.
        val decoded = padded.decodeBase64Candidate(Base64.DEFAULT)
            ?: padded.decodeBase64Candidate(Base64.URL_SAFE)

        return decoded
            ?.takeIf { it.isPlausibleText() }
            ?: this
    }

    private fun String.decodeBase64Candidate(flags: Int): String? =
        runCatching {
            String(
                bytes = Base64.decode(this, flags),
                charset = Charsets.UTF_8,
            ).trim()
        }.getOrNull()

    private fun looksLikeBase64(value: String): Boolean {
        if (value.length < 8) return false
        if (value.any { it == ' ' || it == ':' }) return false
        if (!value.matches(Regex("""^[A-Za-z0-9+/=_\r\n\t-]+$"""))) return false

        val normalized = value
            .replace("\n", "")
            .replace("\r", "")
            .replace("\t", "")

        // A remainder of 1 never comes from Base64, since each 3-byte group yields 4 characters
        // and a partial group yields 2 or 3.
        if (normalized.length % 4 == 1) return false

        val paddingCount = normalized.count { it == '=' }
        if (paddingCount > 2) return false

        return true
    }

    private fun String.isPlausibleText(): Boolean {
        val value = trim()
        if (value.length < 2) return false

        // Invalid UTF-8 bytes decode to U+FFFD, so any such character marks the result as not
        // text.
        val replacementCount = value.count { it == '\uFFFD' }
        if (replacementCount > 0) return false

        val controlCount = value.count {
            it != '\n' &&
                it != '\r' &&
                it != '\t' &&
                (it < ' ' || it >= '\u007F') &&
                !it.isLetterOrDigit() &&
                !it.isWhitespace() &&
                it.isISOControl()
        }
        if (controlCount > 0) return false

        val printableCount = value.count {
            it.isLetterOrDigit() || it.isWhitespace() || !it.isISOControl()
        }

        return printableCount.toDouble() / value.length.toDouble() >= 0.85
    }

    private fun String.decodeHtml(): String =
        runCatching {
            // FROM_HTML_MODE_LEGACY needs API 24, so older devices use the one-argument form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                Html.fromHtml(this, Html.FROM_HTML_MODE_LEGACY).toString()
            } else {
                @Suppress("DEPRECATION")
                Html.fromHtml(this).toString()
            }
        }.getOrDefault(this)
}
