/*
 * Looks up movie and series metadata by title and an optional year. It checks an in-memory map
 * first, then a JSON file in app storage, and then a cloud resolve endpoint. Results from the
 * cloud are written to both caches under the same key. Cloud calls run on the IO dispatcher with
 * at most four in flight, and any failure there is logged and returned as null.
 */
package com.example.tviptv.tmdb

import android.content.Context
import android.util.Log
import com.example.tviptv.cloud.CloudMediaResolveRequest
import com.example.tviptv.cloud.IptvCloudClient
import com.example.tviptv.cloud.IptvCloudConfig
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import java.io.File
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withContext

class TmdbEnricher(
    private val context: Context,
    private val api: TmdbApi,
    private val apiKey: String,
    private val language: String = "en-US",
) {
    companion object {
        private const val TAG = "Tmdb"
    }

    private val moshi = Moshi.Builder()
        .add(KotlinJsonAdapterFactory())
        .build()
    private val metaAdapter: JsonAdapter<TmdbMeta> = moshi.adapter(TmdbMeta::class.java)

    /**
     * In-memory cache keyed like the disk cache, for example "m|dune|2021".
     */
    private val mem = HashMap<String, TmdbMeta?>()
    /**
     * Limits concurrent cloud requests from this instance to four; further callers suspend until a
     * permit is released.
     */
    private val sem = Semaphore(4)

    suspend fun enrichMovie(title: String, yearHint: Int?): TmdbMeta? {
        // The key is the media prefix, the trimmed and lowercased title, and the year or nothing.
        // For example, " Dune " with 2021 gives "m|dune|2021", and without a year it gives
        // "m|dune|".
        val key = "m|${norm(title)}|${yearHint ?: ""}"
        mem[key]?.let { return it }
        // A disk hit is copied into memory so later calls skip file reads.
        readDisk(key)?.let { mem[key] = it; return it }

        val resolved = resolveViaCloud(title, "movie", yearHint)
        writeDisk(key, resolved)
        mem[key] = resolved
        return resolved
    }

    suspend fun enrichSeries(title: String, yearHint: Int?): TmdbMeta? {
        // The "t|" prefix keeps series apart from movies with the same title and year.
        val key = "t|${norm(title)}|${yearHint ?: ""}"
        mem[key]?.let { return it }
        readDisk(key)?.let { mem[key] = it; return it }

        val resolved = resolveViaCloud(title, "series", yearHint)
        writeDisk(key, resolved)
        mem[key] = resolved
        return resolved
    }

    private suspend fun resolveViaCloud(title: String, mediaType: String, yearHint: Int?): TmdbMeta? {
        // Returns null without any request while the cloud config is disabled.
        if (!IptvCloudConfig.ENABLED) return null
        return withContext(Dispatchers.IO) {
            // The permit is taken inside the IO context, so both waiting and the blocking call
            // stay off the caller's thread.
            sem.withPermit {
                runCatching {
                    val cloud = IptvCloudClient.api(context).resolveMedia(
                        appKey = IptvCloudConfig.APP_KEY,
                        body = CloudMediaResolveRequest(
                            title = title,
                            type = mediaType,
                            year = yearHint,
                            refreshTmdb = false,
                            aiEnrich = false,
                        )
                    )
                    // A missing id ends the permit block with null, so nothing is logged.
                    val tmdbId = cloud.tmdbId?.toInt() ?: return@withPermit null
                    // The title is the provider title if non-blank, else the cloud title if
                    // non-blank, else tmdbTitle as is, else the query. For example, providerTitle
                    // " " with title "Dune" yields "Dune".
                    TmdbMeta(
                        tmdbId = tmdbId,
                        title = cloud.providerTitle?.takeIf { it.isNotBlank() }
                            ?: cloud.title?.takeIf { it.isNotBlank() }
                            ?: cloud.tmdbTitle
                            ?: title,
                        year = cloud.year,
                        rating = cloud.rating,
                        votes = null,
                        popularity = null,
                        posterUrl = cloud.poster,
                        backdropUrl = cloud.backdrop,
                        overview = cloud.overview,
                    )
                }.getOrElse {
                    Log.w(TAG, "VPS TMDb resolve failed: $title", it)
                    null
                }
            }
        }
    }

    private suspend fun resolveDirectMovie(title: String, yearHint: Int?): TmdbMeta? {
        return null
    }

    private suspend fun resolveDirectSeries(title: String, yearHint: Int?): TmdbMeta? {
        return null
    }

    suspend fun trendingMovieIdsWeek(): List<Int> {
        return emptyList()
    }

    private fun TmdbResult.toMeta(): TmdbMeta {
        // Prefers title over name; a blank result or both null gives "Unknown".
        val displayTitle = (title ?: name ?: "").ifBlank { "Unknown" }
        val y = inferredYear()
        // Relative paths become full image URLs at width w342 for posters and w780 for backdrops;
        // a null path stays null.
        val poster = posterPath?.let { "https://image.tmdb.org/t/p/w342$it" }
        val backdrop = backdropPath?.let { "https://image.tmdb.org/t/p/w780$it" }
        return TmdbMeta(
            tmdbId = id,
            title = displayTitle,
            year = y,
            rating = voteAverage,
            votes = voteCount,
            popularity = popularity,
            posterUrl = poster,
            backdropUrl = backdrop,
            overview = overview,
            genreIds = genreIds,
        )
    }

    // ---- simple JSON cache on disk ----
    private fun dir(): File {
        val d = File(context.filesDir, "tmdb_meta")
        d.mkdirs()
        return d
    }

    private fun readDisk(key: String): TmdbMeta? = runCatching {
        // Hashing the key gives a fixed 40-character file name whatever characters the title
        // holds.
        val f = File(dir(), sha1(key) + ".json")
        if (!f.exists()) return@runCatching null
        // A malformed file is caught and treated as a miss.
        metaAdapter.fromJson(f.readText())
    }.getOrNull()

    private fun writeDisk(key: String, meta: TmdbMeta?) {
        runCatching {
            val f = File(dir(), sha1(key) + ".json")
            // A null meta is written as JSON null, which reads back as null.
            f.writeText(metaAdapter.toJson(meta))
        }
    }

    private fun sha1(s: String): String {
        val md = MessageDigest.getInstance("SHA-1")
        // Each of the 20 digest bytes becomes two lowercase hex digits.
        return md.digest(s.toByteArray()).joinToString("") { b -> "%02x".format(b) }
    }

    private fun norm(s: String): String = s.trim().lowercase()
}
