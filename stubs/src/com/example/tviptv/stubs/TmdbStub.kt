/*
 * Stand-in for TMDB (https://api.themoviedb.org/3/): an HTTPS server on this machine (okhttp3
 * MockWebServer, certificate from StubTls) answering the TMDB calls the app makes from
 * stubs/data/tmdb/movies.json and the request, 20 results a page:
 *   GET movie/popular      by popularity
 *   GET movie/top_rated    by vote average (movies with votes)
 *   GET movie/now_playing  released in the 6 weeks up to the file's "today"
 *   GET movie/upcoming     released after "today"
 *   GET discover/movie     with_genres (comma = all of them), with_original_language,
 *                          primary_release_date.gte/.lte, sort_by (popularity|vote_average|
 *                          primary_release_date .asc/.desc)
 * A missing api_key gets TMDB's 401. start() serves it once per JVM and sets the system
 * property tviptv.tmdb.baseUrl, which TmdbClient reads when it loads.
 */
package com.example.tviptv.stubs

import com.squareup.moshi.Json
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import java.io.File
import java.net.InetAddress
import java.time.LocalDate
import okhttp3.HttpUrl
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest

object TmdbStub {
    internal data class Movie(
        val id: Int, val title: String,
        @Json(name = "original_language") val originalLanguage: String,
        @Json(name = "release_date") val releaseDate: String,
        @Json(name = "vote_average") val voteAverage: Double,
        @Json(name = "vote_count") val voteCount: Int,
        val popularity: Double,
        @Json(name = "poster_path") val posterPath: String? = null,
        @Json(name = "backdrop_path") val backdropPath: String? = null,
        @Json(name = "genre_ids") val genreIds: List<Int> = emptyList(),
        val overview: String? = null,
    )
    internal data class Movies(val today: String, val movies: List<Movie>)

    private const val PAGE_SIZE = 20
    private val moshi = Moshi.Builder().add(KotlinJsonAdapterFactory()).build()
    private val json = moshi.adapter(Any::class.java)
    private val movieJson = moshi.adapter(Movie::class.java)
    private val dataFile get() = File(System.getProperty("stubs.data") ?: "stubs/data", "tmdb/movies.json")
    private var base = ""

    /** Starts the stand-in (once) and returns its base URL, e.g. https://127.0.0.1:41235/3/. */
    @Synchronized
    fun start(): String {
        // Already serving in this JVM (another Robolectric sandbox loads its own copy of this object).
        System.getProperty("tviptv.tmdb.baseUrl")?.let { return it.also { base = it } }
        StubTls.trustOnThisJvm()
        val server = MockWebServer().apply {
            useHttps(StubTls.serverCertificates.sslSocketFactory(), false)
            dispatcher = object : Dispatcher() {
                override fun dispatch(request: RecordedRequest): MockResponse = answer(request)
            }
            start(InetAddress.getByName("127.0.0.1"), 0)
        }
        base = "https://127.0.0.1:${server.port}/3/"
        System.setProperty("tviptv.tmdb.baseUrl", base)
        return base
    }

    private fun reply(code: Int, body: Map<String, Any?>) = MockResponse()
        .setResponseCode(code)
        .setHeader("Content-Type", "application/json;charset=utf-8")
        .setBody(json.toJson(body))

    private fun answer(request: RecordedRequest): MockResponse {
        val url = request.requestUrl ?: return reply(400, mapOf("success" to false))
        if (url.queryParameter("api_key").isNullOrBlank()) {
            return reply(401, mapOf("success" to false, "status_code" to 7, "status_message" to "Invalid API key: You must be granted a valid key."))
        }
        val data = moshi.adapter(Movies::class.java).fromJson(dataFile.readText())!!
        val today = LocalDate.parse(data.today)
        val all = data.movies
        // Query parameters such as language are ignored here. TMDB uses language to give
        // translated titles and overviews.
        val list = when (url.encodedPath.removePrefix("/3/")) {
            "movie/popular" -> all.sortedByDescending { it.popularity }
            "movie/top_rated" -> all.filter { it.voteCount > 0 }.sortedByDescending { it.voteAverage }
            "movie/now_playing" -> all.filter { released(it) in today.minusWeeks(6)..today }.sortedByDescending { it.popularity }
            "movie/upcoming" -> all.filter { released(it) > today }.sortedByDescending { it.popularity }
            "discover/movie" -> discover(all, url)
            else -> return reply(404, mapOf("success" to false, "status_code" to 34, "status_message" to "The resource you requested could not be found."))
        }
        val page = url.queryParameter("page")?.toIntOrNull()?.coerceAtLeast(1) ?: 1
        val totalPages = (list.size + PAGE_SIZE - 1) / PAGE_SIZE
        return reply(200, mapOf(
            "page" to page,
            "results" to list.drop((page - 1) * PAGE_SIZE).take(PAGE_SIZE).map { movieJson.toJsonValue(it) },
            "total_pages" to totalPages,
            "total_results" to list.size,
        ))
    }

    private fun released(m: Movie) = LocalDate.parse(m.releaseDate)

    private fun discover(all: List<Movie>, url: HttpUrl): List<Movie> {
        // TMDB treats commas as AND and pipes as OR in with_genres. Here the value is split only
        // on commas, so "28|12" does not parse as a number and the genre filter is dropped.
        val genres = url.queryParameter("with_genres")?.split(',')?.mapNotNull { it.trim().toIntOrNull() }.orEmpty()
        val language = url.queryParameter("with_original_language")
        val gte = url.queryParameter("primary_release_date.gte")?.let(LocalDate::parse)
        val lte = url.queryParameter("primary_release_date.lte")?.let(LocalDate::parse)
        val filtered = all.filter { m ->
            m.genreIds.containsAll(genres) &&
                (language == null || m.originalLanguage == language) &&
                (gte == null || released(m) >= gte) && (lte == null || released(m) <= lte)
        }
        val sortBy = url.queryParameter("sort_by") ?: "popularity.desc"
        val sorted = when (sortBy.substringBefore('.')) {
            "vote_average" -> filtered.sortedBy { it.voteAverage }
            "primary_release_date" -> filtered.sortedBy { it.releaseDate }
            else -> filtered.sortedBy { it.popularity }
        }
        return if (sortBy.endsWith(".asc")) sorted else sorted.reversed()
    }
}
