/*
 * Answers from the scope's JSON file while it is younger than the TTL, and otherwise calls the
 * discovery bootstrap on the IO dispatcher. The movie and TV paths mirror each other: the cloud
 * rails are indexed by key, each expected key is looked up and converted, and the result is
 * stamped, written back and returned. Read and write failures are swallowed, so a corrupt or
 * absent file acts as a miss. Callers get null only when the fetch fails and no earlier file could
 * be parsed.
 */
package com.example.tviptv.tmdb

import android.content.Context
import com.example.tviptv.cloud.CloudRailItem
import com.example.tviptv.cloud.IptvCloudClient
import com.example.tviptv.cloud.IptvCloudConfig
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// On-disk cache for the movie and series landing rails.
// Two scopes: movies (trending/popular/top_rated/now_playing/upcoming)
// and TV (trending/popular/top_rated/on_the_air). One JSON file per scope;
// a 48h TTL avoids a network call on every visit.
//
// The rails come from the cloud discovery bootstrap (rails.movie /
// rails.series). Each refresh fetches once and maps `CloudRailItem`s to
// TmdbResult-shaped items via [toTmdbResult].
object TmdbRailStore {

    /**
     * One shared Moshi instance with the Kotlin reflection factory builds both adapters once, and
     * every read and write reuses them.
     */
    private val moshi = Moshi.Builder().add(KotlinJsonAdapterFactory()).build()
    private val movieAdapter = moshi.adapter(CachedMovieRails::class.java)
    private val tvAdapter = moshi.adapter(CachedTvRails::class.java)

    /**
     * 48 × 60 × 60 × 1000 = 172,800,000 ms, so a file saved 47 hours ago is returned as is and one
     * saved 49 hours ago triggers a fetch.
     */
    private const val TTL_MS = 48L * 60L * 60L * 1000L // 48h

    // ── movies ──────────────────────────────────────────────────────────
    suspend fun movieRails(
        ctx: Context,
        @Suppress("UNUSED_PARAMETER") apiKey: String,
        @Suppress("UNUSED_PARAMETER") lang: String,
        force: Boolean = false,
    ): CachedMovieRails? {
        val f = File(dir(ctx), "movie_cloud.json")
        val cached = readMovie(f)
        val now = System.currentTimeMillis()
        // The age comes from the savedAtMs stored in the file; force skips this check, but the old
        // copy is still the fallback if the fetch fails.
        if (!force && cached != null && now - cached.savedAtMs < TTL_MS) return cached
        return withContext(Dispatchers.IO) {
            // On failure fall back to the previously cached rails, if any.
            runCatching {
                val api = IptvCloudClient.api(ctx.applicationContext)
                // apiKey and lang play no part here; associateBy keeps the last rail when two
                // rails share a key.
                val rails = api.discoveryBootstrap(IptvCloudConfig.APP_KEY, 80).rails?.movie
                    ?.associateBy { it.key }
                // A missing rails block or a missing key gives an empty list rather than an error,
                // so a partial response still saves a complete object with some empty rails.
                val trending = rails?.get("trending")?.items.orEmpty()
                    .map { it.toTmdbResult(movie = true) }
                val popular = rails?.get("popular")?.items.orEmpty()
                    .map { it.toTmdbResult(movie = true) }
                val topRated = rails?.get("top_rated")?.items.orEmpty()
                    .map { it.toTmdbResult(movie = true) }
                val nowPlaying = rails?.get("now_playing")?.items.orEmpty()
                    .map { it.toTmdbResult(movie = true) }
                val upcoming = rails?.get("upcoming")?.items.orEmpty()
                    .map { it.toTmdbResult(movie = true) }
                // The stamp is the time read before the network call, so a slow fetch counts
                // against the 48h window rather than extending it.
                val fresh = CachedMovieRails(now, trending, popular, topRated, nowPlaying, upcoming)
                // Write errors are ignored: the fresh rails are still returned, but the file keeps
                // its previous contents.
                writeMovie(f, fresh)
                fresh
            }.getOrElse { cached }
        }
    }

    // ── tv ──────────────────────────────────────────────────────────────
    suspend fun tvRails(
        ctx: Context,
        @Suppress("UNUSED_PARAMETER") apiKey: String,
        @Suppress("UNUSED_PARAMETER") lang: String,
        force: Boolean = false,
    ): CachedTvRails? {
        // The TV path uses its own file and the series rails, with on_the_air in place of the two
        // movie-only rails.
        val f = File(dir(ctx), "tv_cloud.json")
        val cached = readTv(f)
        val now = System.currentTimeMillis()
        if (!force && cached != null && now - cached.savedAtMs < TTL_MS) return cached
        return withContext(Dispatchers.IO) {
            // On failure fall back to the previously cached rails, if any.
            runCatching {
                val api = IptvCloudClient.api(ctx.applicationContext)
                val rails = api.discoveryBootstrap(IptvCloudConfig.APP_KEY, 80).rails?.series
                    ?.associateBy { it.key }
                val trending = rails?.get("trending")?.items.orEmpty()
                    .map { it.toTmdbResult(movie = false) }
                val popular = rails?.get("popular")?.items.orEmpty()
                    .map { it.toTmdbResult(movie = false) }
                val topRated = rails?.get("top_rated")?.items.orEmpty()
                    .map { it.toTmdbResult(movie = false) }
                val onTheAir = rails?.get("on_the_air")?.items.orEmpty()
                    .map { it.toTmdbResult(movie = false) }
                val fresh = CachedTvRails(now, trending, popular, topRated, onTheAir)
                writeTv(f, fresh)
                fresh
            }.getOrElse { cached }
        }
    }

    // ── helpers ─────────────────────────────────────────────────────────
    fun clear(ctx: Context) {
        // Removes both scope files with the folder and ignores errors; the next dir call recreates
        // the folder.
        runCatching { dir(ctx).deleteRecursively() }
    }

    /** Map a cloud rail item to a TmdbResult. release_date / first_air_date
     *  are synthesised from `year` as January 1st of that year. */
    private fun CloudRailItem.toTmdbResult(movie: Boolean): TmdbResult {
        // Only positive years give a date: 2019 gives "2019-01-01", 987 pads to "0987-01-01", and
        // null, 0 or a negative year leave both dates null.
        val y = year?.takeIf { it > 0 }
        val date = if (y != null) "%04d-01-01".format(y) else null
        // Movies fill title and release date, series fill name and first air date, and the other
        // pair stays null. The text is the trimmed title, else the trimmed original title, else
        // "". A missing tmdbId becomes id 0.
        return TmdbResult(
            id = tmdbId?.toInt() ?: 0,
            title = if (movie) (title?.trim()?.takeIf { it.isNotBlank() }
                ?: originalTitle?.trim()?.takeIf { it.isNotBlank() } ?: "") else null,
            name = if (movie) null else (title?.trim()?.takeIf { it.isNotBlank() }
                ?: originalTitle?.trim()?.takeIf { it.isNotBlank() } ?: ""),
            releaseDate = if (movie) date else null,
            firstAirDate = if (movie) null else date,
            voteAverage = rating,
            posterPath = poster,
            backdropPath = backdrop,
            overview = overview,
        )
    }

    /**
     * mkdirs runs on every call so the first write has a folder; its result is not checked.
     */
    private fun dir(ctx: Context): File =
        File(ctx.filesDir, "tmdb_rails").apply { mkdirs() }

    /**
     * An absent file, unreadable text or JSON that does not parse all give null, which callers
     * treat as no cache.
     */
    private fun readMovie(f: File): CachedMovieRails? =
        runCatching { if (f.exists()) movieAdapter.fromJson(f.readText()) else null }.getOrNull()

    private fun writeMovie(f: File, v: CachedMovieRails) {
        runCatching { f.writeText(movieAdapter.toJson(v)) }
    }

    private fun readTv(f: File): CachedTvRails? =
        runCatching { if (f.exists()) tvAdapter.fromJson(f.readText()) else null }.getOrNull()

    private fun writeTv(f: File, v: CachedTvRails) {
        runCatching { f.writeText(tvAdapter.toJson(v)) }
    }
}
