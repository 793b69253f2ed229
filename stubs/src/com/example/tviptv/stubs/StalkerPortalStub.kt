// Stand-in for a Stalker/MAG middleware portal, as an okhttp3 MockWebServer Dispatcher:
//   MockWebServer().apply { dispatcher = StalkerPortalStub() }.start()   → portal http://127.0.0.1:PORT/c/
// Answers GET …/server/load.php?type=…&action=…: stb handshake (a token derived from the "mac" cookie)
// and get_profile; itv get_genres, get_all_channels, get_ordered_list (genre, page p), create_link,
// get_short_epg; vod/series get_categories, get_ordered_list (category, or movie_id for a series'
// seasons), create_link (with "series" = episode number). Calls other than the handshake need a
// MAC listed in stubs/data/provider.json and its token as "Authorization: Bearer", else the answer is
// "Authorization failed.". Links point at /play/…, which serves the small media files.
package com.example.tviptv.stubs

import java.security.MessageDigest
import okhttp3.HttpUrl
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.json.JSONArray
import org.json.JSONObject

class StalkerPortalStub : Dispatcher() {

    override fun dispatch(request: RecordedRequest): MockResponse {
        val url = request.requestUrl ?: return MockResponse().setResponseCode(400)
        if (url.encodedPath.startsWith("/play/")) return play(url)
        if (!url.encodedPath.endsWith("/server/load.php")) return MockResponse().setResponseCode(404)
        val mac = request.getHeader("Cookie").orEmpty().split(';').map { it.trim() }
            .firstOrNull { it.startsWith("mac=") }?.substringAfter("=").orEmpty()
        val type = url.queryParameter("type").orEmpty()
        val action = url.queryParameter("action").orEmpty()
        if (type == "stb" && action == "handshake") return js(JSONObject().put("token", token(mac)))
        val registered = StubData.provider.getJSONArray("stalkerMacs").let { a -> (0 until a.length()).any { a.getString(it) == mac } }
        if (!registered || request.getHeader("Authorization") != "Bearer ${token(mac)}") {
            return MockResponse().setBody("Authorization failed.")
        }
        val base = url.newBuilder().encodedPath("/").query(null).build().toString()
        return when ("$type/$action") {
            "stb/get_profile" -> js(JSONObject().put("id", 1).put("mac", mac).put("status", 0))
            "itv/get_genres" -> js(genres("live"))
            "vod/get_categories" -> js(genres("vod"))
            "series/get_categories" -> js(genres("series"))
            "itv/get_all_channels" -> js(page(StubData.channels.map(::channel), 1, Int.MAX_VALUE))
            "itv/get_ordered_list" -> js(page(StubData.channels.filter { it.getString("category") == url.queryParameter("genre") }.map(::channel), url))
            "vod/get_ordered_list" -> js(page(StubData.movies.filter { inCategory(it, url) }.map { m ->
                JSONObject().put("id", m.getLong("id").toString()).put("name", m.getString("name"))
                    .put("category_id", m.getString("category")).put("rating_imdb", m.optString("rating"))
                    .put("cmd", "/media/${m.getLong("id")}.${m.getString("ext")}")
            }, url))
            "series/get_ordered_list" -> {
                val showId = url.queryParameter("movie_id")?.toLongOrNull()
                val rows = if (showId != null) {
                    val show = StubData.show(showId) ?: return MockResponse().setResponseCode(404)
                    StubData.seasons(show).map { (season, episodes) ->
                        JSONObject().put("id", "$showId:$season").put("name", "Season $season")
                            .put("series", JSONArray((1..episodes.size).toList()))
                            .put("cmd", "/media/series/$showId/$season")
                    }
                } else {
                    StubData.shows.filter { inCategory(it, url) }.map { s ->
                        JSONObject().put("id", s.getLong("id").toString()).put("name", s.getString("name"))
                            .put("category_id", s.getString("category"))
                    }
                }
                js(page(rows, url))
            }
            "itv/create_link" -> {
                val id = url.queryParameter("cmd").orEmpty().substringAfterLast('/').toLongOrNull()
                if (id == null || StubData.channel(id) == null) return MockResponse().setResponseCode(404)
                js(JSONObject().put("cmd", "ffmpeg ${base}play/live.php?mac=$mac&stream=$id&extension=ts&play_token=${token(mac)}"))
            }
            "vod/create_link" -> {
                val stream = vodStream(url.queryParameter("cmd").orEmpty(), url.queryParameter("series")?.toIntOrNull())
                    ?: return MockResponse().setResponseCode(404)
                js(JSONObject().put("cmd", "ffmpeg ${base}play/movie.php?mac=$mac&stream=$stream&play_token=${token(mac)}"))
            }
            "itv/get_short_epg" -> {
                val channel = url.queryParameter("ch_id")?.toLongOrNull()?.let(StubData::channel) ?: return MockResponse().setResponseCode(404)
                val size = url.queryParameter("size")?.toIntOrNull() ?: 4
                val now = System.currentTimeMillis() / 1000L
                // The programmes come from StubData.schedule, which starts each channel's made-up
                // listing an hour before the current UTC hour. They are not real guide data.
                js(JSONArray(StubData.schedule(channel).filter { it.stopSec > now }.take(size).map { p ->
                    JSONObject().put("ch_id", channel.getLong("id").toString()).put("name", p.title).put("descr", p.description)
                        .put("time", StubData.utc(p.startSec, "yyyy-MM-dd HH:mm:ss")).put("time_to", StubData.utc(p.stopSec, "yyyy-MM-dd HH:mm:ss"))
                        .put("start_timestamp", p.startSec).put("stop_timestamp", p.stopSec)
                }))
            }
            else -> MockResponse().setResponseCode(404)
        }
    }

    /** "/media/2001.mkv" → "2001.mkv"; a season cmd "/media/series/300/1" with episode 2 → that episode's file. */
    private fun vodStream(cmd: String, episode: Int?): String? {
        val parts = cmd.trim('/').split('/')
        if (parts.size == 4 && parts[1] == "series") {
            val show = parts[2].toLongOrNull()?.let(StubData::show) ?: return null
            val list = StubData.seasons(show).firstOrNull { it.first == parts[3].toIntOrNull() }?.second ?: return null
            val e = list.getOrNull((episode ?: return null) - 1) ?: return null
            return "${e.getLong("id")}.${e.getString("ext")}"
        }
        val file = parts.lastOrNull() ?: return null
        return file.takeIf { f -> f.substringBefore('.').toLongOrNull()?.let(StubData::movie) != null }
    }

    private fun play(url: HttpUrl): MockResponse {
        val mac = url.queryParameter("mac").orEmpty()
        if (url.queryParameter("play_token") != token(mac)) return MockResponse().setResponseCode(403)
        val stream = url.queryParameter("stream").orEmpty()
        // Unlike a real portal, every stream ID gets the same sample file. Only the extension
        // picks which one: .mp4 or .mkv gets the MP4 sample, and anything else gets the TS sample.
        val (name, type) = if (stream.endsWith(".mp4") || stream.endsWith(".mkv")) "sample.mp4" to "video/mp4" else "sample.ts" to "video/mp2t"
        return MockResponse().setHeader("Content-Type", type).setBody(Buffer().write(StubData.media(name)))
    }

    private fun channel(c: JSONObject) = JSONObject().put("id", c.getLong("id").toString()).put("name", c.getString("name"))
        .put("number", c.getLong("id").toString()).put("tv_genre_id", c.getString("category"))
        .put("xmltv_id", c.optString("epgId")).put("cmd", "ffmpeg http://localhost/ch/${c.getLong("id")}")

    private fun genres(section: String) = JSONArray(listOf(JSONObject().put("id", "*").put("title", "All")) +
        StubData.categories(section).map { JSONObject().put("id", it.getString("id")).put("title", it.getString("name")) })

    private fun inCategory(o: JSONObject, url: HttpUrl): Boolean =
        url.queryParameter("category").let { it == null || it == "*" || it == o.getString("category") }

    private fun page(rows: List<JSONObject>, url: HttpUrl) = page(rows, url.queryParameter("p")?.toIntOrNull() ?: 1, PAGE_SIZE)

    private fun page(rows: List<JSONObject>, p: Int, size: Int) = JSONObject()
        .put("total_items", rows.size).put("max_page_items", size)
        .put("data", JSONArray(rows.drop(((p - 1).coerceAtLeast(0).toLong() * size).coerceAtMost(rows.size.toLong()).toInt()).take(size)))

    private fun js(payload: Any) = MockResponse().setHeader("Content-Type", "application/json")
        .setHeader("Cache-Control", "no-store").setBody(JSONObject().put("js", payload).toString())

    private fun token(mac: String): String =
        MessageDigest.getInstance("SHA-256").digest("stub-portal:$mac".toByteArray()).joinToString("") { "%02x".format(it) }.take(32)

    private companion object {
        const val PAGE_SIZE = 2
    }
}
