/*
 * Stand-in for the app's cloud API (IptvCloudConfig.BASE_URL): an HTTPS server on this machine
 * (okhttp3 MockWebServer, certificate from StubTls) answering the endpoints the app calls from the
 * files in stubs/data/cloud/ and the request:
 *   GET  discovery/bootstrap, discovery/manifest, discovery/rails/{type}/{rail}, catalog/rails/...
 *                                  rails of titles.json (each title lists its rails)
 *   POST media/resolve, media/resolve-batch
 *                                  title (+ type, year) or tmdbId matched against titles.json
 *   POST subtitles/search          subtitles.json of the matched titles, by season/episode/language;
 *   GET  subtitles/files/{file}    the SRT files in subtitles/
 *   GET  catalog/items             titles.json by media type and query, paged
 *   POST devices/heartbeat, GET devices/stats
 *                                  counts of the installations that sent a heartbeat
 *   GET  app/update                app_update.json against currentVersionCode
 * Every call but the file downloads needs the X-App-Key header. start() serves it once per JVM and sets the
 * system property tviptv.cloud.baseUrl, which IptvCloudConfig reads when it loads.
 */
package com.example.tviptv.stubs

import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import java.io.File
import java.net.InetAddress
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import okhttp3.HttpUrl
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest

object CloudStub {
    internal data class Title(
        val mediaType: String, val tmdbId: Long, val imdbId: String? = null, val title: String,
        val originalTitle: String? = null, val year: Int? = null, val rating: Double? = null,
        val overview: String? = null, val poster: String? = null, val backdrop: String? = null,
        val genres: List<String> = emptyList(), val providerStreamId: String? = null,
        val rails: List<String> = emptyList(),
    )
    internal data class Titles(val version: String, val titles: List<Title>)
    internal data class Subtitle(
        val id: String, val tmdbId: Long, val season: Int? = null, val episode: Int? = null,
        val language: String, val name: String? = null, val release: String? = null,
        val source: String? = null, val file: String,
    )
    internal data class Subtitles(val subtitles: List<Subtitle>)
    internal data class AppUpdate(val versionCode: Long, val versionName: String, val notes: String? = null, val file: String)

    private val moshi = Moshi.Builder().add(KotlinJsonAdapterFactory()).build()
    private val json = moshi.adapter(Any::class.java)
    private val dataDir get() = File(System.getProperty("stubs.data") ?: "stubs/data", "cloud")
    private val installations = ConcurrentHashMap<String, Long>()
    private var base = ""

    /** Starts the stand-in (once) and returns its base URL, e.g. https://127.0.0.1:41234/api/v1/. */
    @Synchronized
    fun start(): String {
        // Already serving in this JVM (another Robolectric sandbox loads its own copy of this object).
        System.getProperty("tviptv.cloud.baseUrl")?.let { return it.also { base = it } }
        StubTls.trustOnThisJvm()
        val server = MockWebServer().apply {
            useHttps(StubTls.serverCertificates.sslSocketFactory(), false)
            dispatcher = object : Dispatcher() {
                override fun dispatch(request: RecordedRequest): MockResponse = answer(request)
            }
            start(InetAddress.getByName("127.0.0.1"), 0)
        }
        base = "https://127.0.0.1:${server.port}/api/v1/"
        System.setProperty("tviptv.cloud.baseUrl", base)
        return base
    }

    private inline fun <reified T> read(name: String): T =
        moshi.adapter(T::class.java).fromJson(File(dataDir, name).readText())!!

    private fun reply(code: Int, body: Map<String, Any?>) = MockResponse()
        .setResponseCode(code)
        .setHeader("Content-Type", "application/json")
        .setBody(json.toJson(body))

    private fun answer(request: RecordedRequest): MockResponse {
        val url = request.requestUrl ?: return reply(400, mapOf("ok" to false))
        val path = url.encodedPath.removePrefix("/api/v1/")
        if (path.startsWith("subtitles/files/")) {
            val file = File(dataDir, "subtitles/" + path.substringAfterLast('/'))
            return if (file.isFile) MockResponse().setHeader("Content-Type", "application/x-subrip").setBody(file.readText())
            else reply(404, mapOf("ok" to false, "error" to "not_found"))
        }
        if (request.getHeader("X-App-Key").isNullOrBlank()) {
            return reply(401, mapOf("ok" to false, "error" to "missing_app_key"))
        }
        val body: Map<*, *> = request.body.readUtf8().takeIf { it.isNotBlank() }
            ?.let { json.fromJson(it) as? Map<*, *> }.orEmpty()
        val parts = path.split('/')
        return when {
            path == "discovery/bootstrap" -> bootstrap(url.intParam("limitPerRail") ?: 200)
            path == "discovery/manifest" -> manifest()
            parts.size == 4 && parts[1] == "rails" && (parts[0] == "discovery" || parts[0] == "catalog") ->
                rail(parts[2], parts[3], url.intParam("limit") ?: 200)
            path == "media/resolve" -> resolve(body)
            path == "media/resolve-batch" -> resolveBatch(body)
            path == "subtitles/search" -> searchSubtitles(body)
            path == "catalog/items" -> catalogItems(url)
            path == "devices/heartbeat" -> heartbeat(body)
            path == "devices/stats" -> reply(200, stats())
            path == "app/update" -> appUpdate(url.queryParameter("currentVersionCode")?.toLongOrNull() ?: 0L)
            else -> reply(404, mapOf("ok" to false, "error" to "not_found"))
        }
    }

    private fun HttpUrl.intParam(name: String) = queryParameter(name)?.toIntOrNull()

    // ---- discovery ----

    private fun titles() = read<Titles>("titles.json")

    /** Rails of one media type in the order their keys first appear, items in file order. */
    private fun railsOf(titles: List<Title>, mediaType: String): List<Pair<String, List<Title>>> {
        val ofType = titles.filter { it.mediaType == mediaType }
        return ofType.flatMap { it.rails }.distinct().map { key -> key to ofType.filter { key in it.rails } }
    }

    private fun railItem(t: Title, railKey: String, position: Int) = mapOf(
        "type" to t.mediaType, "mediaType" to t.mediaType, "railKey" to railKey, "position" to position,
        "tmdbId" to t.tmdbId, "imdbId" to t.imdbId, "title" to t.title, "originalTitle" to t.originalTitle,
        "year" to t.year, "rating" to t.rating, "overview" to t.overview, "poster" to t.poster?.let { base + it },
        "backdrop" to t.backdrop?.let { base + it }, "genres" to t.genres,
        "availableInIptv" to (t.providerStreamId != null), "providerStreamId" to t.providerStreamId,
        "streamKey" to t.providerStreamId?.let { "${t.mediaType}:$it" },
    )

    private fun railBundles(titles: List<Title>, mediaType: String, limit: Int?) =
        railsOf(titles, mediaType).map { (key, items) ->
            val bundle = mutableMapOf<String, Any?>("key" to key, "count" to items.size)
            if (limit != null) bundle["items"] = items.take(limit).mapIndexed { i, t -> railItem(t, key, i + 1) }
            bundle
        }

    private fun bootstrap(limitPerRail: Int): MockResponse {
        val data = titles()
        return reply(200, mapOf(
            "ok" to true,
            "manifest" to mapOf("version" to data.version),
            "rails" to mapOf(
                "movie" to railBundles(data.titles, "movie", limitPerRail),
                "series" to railBundles(data.titles, "series", limitPerRail),
            ),
        ))
    }

    private fun manifest(): MockResponse {
        val data = titles()
        return reply(200, mapOf(
            "ok" to true, "version" to data.version,
            "rails" to mapOf(
                "movie" to railBundles(data.titles, "movie", null),
                "series" to railBundles(data.titles, "series", null),
            ),
        ))
    }

    private fun rail(mediaType: String, railKey: String, limit: Int): MockResponse {
        val items = railsOf(titles().titles, mediaType).firstOrNull { it.first == railKey }?.second
            ?: return reply(404, mapOf("ok" to false, "error" to "unknown_rail"))
        return reply(200, mapOf("ok" to true, "items" to items.take(limit).mapIndexed { i, t -> railItem(t, railKey, i + 1) }))
    }

    // ---- matching ----

    private fun norm(s: String?) = s.orEmpty().lowercase(Locale.ROOT).filter { it.isLetterOrDigit() }

    private fun mediaTypeOf(type: String?): String? = when (type?.lowercase(Locale.ROOT)) {
        "movie" -> "movie"
        "series", "tv", "episode" -> "series"
        else -> null
    }

    /** By tmdbId when given, else by title or original title, media type and year (one year either way). */
    private fun match(titles: List<Title>, title: String?, type: String?, year: Int?, tmdbId: Long?): Title? {
        tmdbId?.takeIf { it > 0 }?.let { id -> titles.firstOrNull { it.tmdbId == id }?.let { return it } }
        val wanted = norm(title).ifEmpty { return null }
        val mediaType = mediaTypeOf(type)
        return titles.firstOrNull { t ->
            (norm(t.title) == wanted || norm(t.originalTitle) == wanted) &&
                (mediaType == null || t.mediaType == mediaType) &&
                (year == null || t.year == null || kotlin.math.abs(t.year - year) <= 1)
        }
    }

    private fun Map<*, *>.str(key: String) = this[key] as? String
    private fun Map<*, *>.int(key: String) = (this[key] as? Number)?.toInt()
    private fun Map<*, *>.long(key: String) = (this[key] as? Number)?.toLong()

    private fun metadata(t: Title) = mapOf(
        "tmdbId" to t.tmdbId, "title" to t.title, "tmdbTitle" to t.title, "year" to t.year,
        "rating" to t.rating, "overview" to t.overview, "poster" to t.poster?.let { base + it },
        "backdrop" to t.backdrop?.let { base + it },
    )

    // ---- media/resolve ----

    private fun resolve(body: Map<*, *>): MockResponse {
        val title = body.str("title")
        val t = match(titles().titles, title, body.str("type"), body.int("year"), body.long("tmdbId"))
            ?: return reply(200, mapOf("ok" to false, "error" to "not_found", "providerTitle" to title))
        return reply(200, metadata(t) + mapOf("ok" to true, "providerTitle" to title, "genres" to t.genres))
    }

    private fun resolveBatch(body: Map<*, *>): MockResponse {
        val titles = titles().titles
        val fallbackType = body.str("fallbackType")
        val limit = body.int("limit") ?: Int.MAX_VALUE
        val items = (body["items"] as? List<*>).orEmpty().filterIsInstance<Map<*, *>>().take(limit).map { item ->
            val t = match(titles, item.str("providerTitle"), item.str("type") ?: fallbackType, item.int("year"), item.long("tmdbId"))
            mapOf<String, Any?>(
                "localId" to item.str("localId"), "providerStreamId" to item.str("providerStreamId"),
                "providerTitle" to item.str("providerTitle"), "ok" to (t != null),
            ) + (t?.let { metadata(it) } ?: emptyMap())
        }
        return reply(200, mapOf("ok" to true, "items" to items))
    }

    // ---- subtitles ----

    private fun searchSubtitles(body: Map<*, *>): MockResponse {
        val query = body.str("query")
        if (query.isNullOrBlank()) return reply(400, mapOf("ok" to false, "error" to "query_required"))
        val languages = (body["languages"] as? List<*>).orEmpty().map { it.toString().lowercase(Locale.ROOT) }
        val season = body.int("seasonNumber")
        val episode = body.int("episodeNumber")
        val titleIds = titles().titles
            .filter { match(listOf(it), query, body.str("type"), body.int("year"), null) != null }
            .map { it.tmdbId }
        val found = read<Subtitles>("subtitles.json").subtitles
            .filter { s ->
                s.tmdbId in titleIds &&
                    (season == null || s.season == null || s.season == season) &&
                    (episode == null || s.episode == null || s.episode == episode) &&
                    (languages.isEmpty() || s.language in languages)
            }
            .sortedBy { languages.indexOf(it.language) }
            .map { s ->
                mapOf(
                    "id" to s.id, "source" to s.source, "language" to s.language, "name" to s.name,
                    "title" to s.release, "format" to s.file.substringAfterLast('.'),
                    "downloadUrl" to base + "subtitles/files/" + s.file, "cached" to true, "error" to false,
                )
            }
        return reply(200, mapOf("ok" to true, "count" to found.size, "subtitles" to found))
    }

    // ---- catalog/items ----

    private fun catalogItems(url: HttpUrl): MockResponse {
        val mediaType = mediaTypeOf(url.queryParameter("mediaType"))
        val q = norm(url.queryParameter("q"))
        val matched = titles().titles.filter { t ->
            t.providerStreamId != null && (mediaType == null || t.mediaType == mediaType) &&
                (q.isEmpty() || norm(t.title).contains(q))
        }
        val offset = (url.intParam("offset") ?: 0).coerceAtLeast(0)
        val limit = (url.intParam("limit") ?: 500).coerceAtLeast(0)
        val page = matched.drop(offset).take(limit).map { t ->
            metadata(t) + mapOf(
                "streamKey" to "${t.mediaType}:${t.providerStreamId}", "providerStreamId" to t.providerStreamId,
                "type" to t.mediaType, "cleanTitle" to t.title, "providerTitle" to t.title, "imdbId" to t.imdbId,
            )
        }
        return reply(200, mapOf("ok" to true, "count" to matched.size, "items" to page))
    }

    // ---- devices ----

    private fun heartbeat(body: Map<*, *>): MockResponse {
        val id = body.str("installationId")
        if (id.isNullOrBlank()) return reply(400, mapOf("ok" to false, "error" to "installation_id_required"))
        installations[id] = body.long("versionCode") ?: 0L
        return reply(200, stats())
    }

    private fun stats(): Map<String, Any?> = mapOf(
        "ok" to true,
        "devices" to installations.size,
        "byVersionCode" to installations.values.groupingBy { it.toString() }.eachCount(),
    )

    // ---- app/update ----

    private fun appUpdate(currentVersionCode: Long): MockResponse {
        val latest = read<AppUpdate>("app_update.json")
        val available = latest.versionCode > currentVersionCode
        return reply(200, mapOf(
            "ok" to true, "updateAvailable" to available, "versionCode" to latest.versionCode,
            "versionName" to latest.versionName, "notes" to latest.notes,
            "downloadUrl" to if (available) base + "app/files/" + latest.file else null,
        ))
    }
}
