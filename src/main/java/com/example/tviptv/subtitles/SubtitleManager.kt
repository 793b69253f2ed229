/*
 * Searches a cloud subtitle service and turns its answers into ranked SubtitleCandidate values,
 * then downloads a chosen candidate into a cached file. search checks the query, languages and
 * cloud config, then runs the policy's attempts in order under one shared timeout, calling
 * searchCloud for each. searchCloud turns the raw response into candidates. downloadLink builds a
 * stable file name from the candidate's cloud id or a hash of its URL and hands it to
 * SubtitleDownloader.
 */
package com.example.tviptv.subtitles

import android.content.Context
import com.example.tviptv.R
import com.example.tviptv.cloud.CloudSubtitleSearchRequest
import com.example.tviptv.cloud.IptvCloudClient
import com.example.tviptv.cloud.IptvCloudConfig
import com.example.tviptv.localization.uiText
import java.security.MessageDigest
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout

class SubtitleManager(private val ctx: Context) {

    suspend fun search(
        query: String,
        languages: String,
        type: String?,
        year: Int? = null,
        seasonNumber: Int? = null,
        episodeNumber: Int? = null
    ): List<SubtitleCandidate> {
        val cleanQuery = query.trim()
        if (cleanQuery.isBlank()) return emptyList()
        val normalizedLanguages = SubtitleSearchPolicy.normalizeLanguages(languages)
        if (normalizedLanguages.isEmpty()) return emptyList()
        if (!IptvCloudConfig.ENABLED) {
            throw SubtitleServiceException(ctx.uiText(R.string.runtime_subtitle_service_not_configured))
        }

        return try {
            withTimeout(SEARCH_TIMEOUT_MS) {
                val cloudResults = mutableListOf<SubtitleCandidate>()
                // Tells "the service answered with nothing" apart from "every attempt threw"; only
                // the second case raises an error.
                var receivedResponse = false
                var lastFailure: Throwable? = null

                // Try each attempt in turn and stop at the first one that yields results
                for (attempt in SubtitleSearchPolicy.attempts(type, year)) {
                    try {
                        // A failing attempt is recorded instead of thrown, so the next attempt
                        // still runs.
                        val matches = searchCloud(cleanQuery, normalizedLanguages, attempt.type, attempt.year, seasonNumber, episodeNumber)
                        receivedResponse = true
                        cloudResults.addAll(matches)
                        if (matches.isNotEmpty()) break
                    } catch (error: CancellationException) {
                        throw error
                    } catch (error: Throwable) {
                        lastFailure = error
                    }
                }

                // If two attempts both throw, the last failure's message is reported. If one
                // attempt returns an empty list and another throws, an empty list is returned
                // instead.
                if (cloudResults.isEmpty() && !receivedResponse && lastFailure != null) {
                    val failure = lastFailure!!
                    throw SubtitleServiceException(
                        failure.message?.takeIf { it.isNotBlank() }
                            ?: ctx.uiText(R.string.runtime_subtitle_service_temporarily_unavailable),
                        failure
                    )
                }
                SubtitleSearchPolicy.rank(cloudResults, normalizedLanguages)
            }
        } catch (e: TimeoutCancellationException) {
            throw SubtitleServiceException(ctx.uiText(R.string.runtime_subtitle_search_timed_out), e)
        }
    }

    private suspend fun searchCloud(
        query: String,
        languages: List<String>,
        type: String?,
        year: Int?,
        seasonNumber: Int?,
        episodeNumber: Int?
    ): List<SubtitleCandidate> {
        val response = IptvCloudClient.api(ctx).searchSubtitles(
            appKey = IptvCloudConfig.APP_KEY,
            body = CloudSubtitleSearchRequest(
                query = query,
                type = type,
                year = year,
                seasonNumber = seasonNumber,
                episodeNumber = episodeNumber,
                languages = languages
            )
        )
        val cloudError = response.error?.takeIf { it.isNotBlank() }
        // Throws when the response is not ok, or when it has no subtitles but carries an error.
        // The message used is the response message, then the error text, then the localized
        // fallback.
        if (!response.ok || (response.subtitles.isEmpty() && cloudError != null)) {
            throw SubtitleServiceException(
                response.message?.takeIf { it.isNotBlank() }
                    ?: cloudError
                    ?: ctx.uiText(R.string.runtime_subtitle_service_rejected_search)
            )
        }
        // Items flagged as errors or lacking a download URL are dropped. A blank language becomes
        // "und". The label falls back to the upper-cased language, so "en" with no name gives
        // "EN".
        return response.subtitles
            .filter { it.error != true && !it.downloadUrl.isNullOrBlank() }
            .map { item ->
                val normalizedLanguage = SubtitleSearchPolicy.normalizeLanguage(item.language.orEmpty())
                val safeLanguage = normalizedLanguage.ifBlank { "und" }
                val displayName = (item.name ?: item.title)?.trim()?.takeIf { it.isNotBlank() }
                val label = displayName ?: safeLanguage.uppercase(Locale.ROOT)
                SubtitleCandidate(
                    fileName = label,
                    language = safeLanguage,
                    fileId = 0,
                    name = displayName,
                    cloudId = item.id,
                    downloadUrl = item.downloadUrl,
                    format = item.format,
                    source = item.source,
                    cached = item.cached == true
                )
            }
    }

    suspend fun downloadLink(candidate: SubtitleCandidate): String? {
        candidate.downloadUrl?.takeIf { it.isNotBlank() }?.let { downloadUrl ->
            val format = candidate.format?.trim()?.lowercase(Locale.ROOT)?.trimStart('.')?.ifBlank { null } ?: "srt"
            // Uses the cloud id, else the first 24 hex characters of the URL's SHA-256, so the
            // same URL always maps to the same file name. For example, id "abc", language "en" and
            // format "vtt" give "abc_en.vtt".
            val stableId = candidate.cloudId?.trim()?.takeIf { it.isNotBlank() }
                ?: "subtitle_${downloadUrl.sha256().take(24)}"
            val language = candidate.language.ifBlank { "und" }
            val fileName = "${stableId}_${language}.$format"
            return SubtitleDownloader.downloadToCache(
                context = ctx,
                url = downloadUrl,
                outFileName = fileName,
                format = format
            ).toString()
        }
        // Candidates without a URL fall back to fileId; zero or negative ids give null.
        if (candidate.fileId <= 0L) return null
        return downloadLink(candidate.fileId)
    }

    suspend fun downloadLink(fileId: Long): String? = null

    private fun String.sha256(): String {
        val bytes = MessageDigest.getInstance("SHA-256").digest(toByteArray(Charsets.UTF_8))
        // The mask keeps each byte in 0–255, so a byte of -1 prints as "ff" and not as a negative
        // number.
        return bytes.joinToString("") { byte -> "%02x".format(byte.toInt() and 0xff) }
    }

    private companion object {
        const val SEARCH_TIMEOUT_MS = 50_000L
    }
}
