// Stand-in for an Xtream Codes IPTV provider, as an okhttp3 MockWebServer Dispatcher:
//   MockWebServer().apply { dispatcher = XtreamStub() }.start()   → user types http://127.0.0.1:PORT/
// Answers GET /player_api.php?username&password&action=… (categories, live/VOD streams and series,
// filtered by category_id; get_series_info by series_id; get_short_epg by stream_id and limit), GET
// /xmltv.php, and the stream paths /live|movie|series/U/P/ID.ext (a small HLS playlist for .m3u8,
// else small media files), all computed from stubs/data (StubData). Wrong credentials get HTTP 401.
package com.example.tviptv.stubs

import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.json.JSONArray
import org.json.JSONObject

class XtreamStub : Dispatcher() {

    override fun dispatch(request: RecordedRequest): MockResponse {
        val url = request.requestUrl ?: return MockResponse().setResponseCode(400)
        val path = url.encodedPath
        if (path == "/media/sample.ts") return media("sample.ts", "video/mp2t")
        if (path == "/player_api.php" || path == "/xmltv.php") {
            if (!authorized(url.queryParameter("username"), url.queryParameter("password"))) return refused()
            return if (path == "/xmltv.php") xml(xmltv()) else api(url.queryParameter("action").orEmpty(), url)
        }
        // /live|movie|series/U/P/ID.ext
        val parts = path.trim('/').split('/')
        if (parts.size == 4 && parts[0] in setOf("live", "movie", "series")) {
            if (!authorized(parts[1], parts[2])) return refused()
            val id = parts[3].substringBefore('.').toLongOrNull() ?: return notFound()
            val ext = parts[3].substringAfter('.', "")
            val known = when (parts[0]) {
                "live" -> StubData.channel(id)
                "movie" -> StubData.movie(id)
                else -> StubData.episode(id)
            }
            if (known == null) return notFound()
            // Unlike a real provider, every known ID gets the same sample data. The extension
            // alone decides what is sent: m3u8 gets the playlist, ts or no extension gets the TS
            // sample, and anything else, such as mkv, gets the MP4 sample labelled video/mp4.
            return when (ext) {
                "m3u8" -> MockResponse().setHeader("Content-Type", "application/vnd.apple.mpegurl").setBody(playlist())
                "ts", "" -> media("sample.ts", "video/mp2t")
                else -> media("sample.mp4", "video/mp4")
            }
        }
        return notFound()
    }

    private fun api(action: String, url: okhttp3.HttpUrl): MockResponse {
        val categoryId = url.queryParameter("category_id")
        fun inCategory(o: JSONObject) = categoryId == null || o.getString("category") == categoryId
        val body: Any = when (action) {
            "get_live_categories" -> categories("live")
            "get_vod_categories" -> categories("vod")
            "get_series_categories" -> categories("series")
            "get_live_streams" -> JSONArray(StubData.channels.filter(::inCategory).mapIndexed { i, c ->
                JSONObject().put("num", i + 1).put("stream_id", c.getLong("id")).put("name", c.getString("name"))
                    .put("stream_type", "live").put("epg_channel_id", c.optString("epgId"))
                    .put("category_id", c.getString("category")).put("added", c.optLong("added").toString())
            })
            "get_vod_streams" -> JSONArray(StubData.movies.filter(::inCategory).map { m ->
                val rating = m.optString("rating").toDoubleOrNull() ?: 0.0
                JSONObject().put("stream_id", m.getLong("id")).put("name", m.getString("name"))
                    .put("stream_type", "movie").put("category_id", m.getString("category"))
                    .put("container_extension", m.getString("ext")).put("tmdb", m.optString("tmdb"))
                    .put("added", m.optLong("added").toString()).put("rating", m.optString("rating"))
                    .put("rating_5based", rating / 2.0)
            })
            "get_series" -> JSONArray(StubData.shows.filter(::inCategory).map { s ->
                JSONObject().put("series_id", s.getLong("id")).put("name", s.getString("name"))
                    .put("category_id", s.getString("category"))
            })
            "get_series_info" -> {
                val show = url.queryParameter("series_id")?.toLongOrNull()?.let(StubData::show) ?: return notFound()
                val episodes = JSONObject()
                StubData.seasons(show).forEach { (season, list) ->
                    episodes.put(season.toString(), JSONArray(list.mapIndexed { i, e ->
                        JSONObject().put("id", e.getLong("id").toString()).put("episode_num", i + 1)
                            .put("title", e.getString("title")).put("container_extension", e.getString("ext"))
                            .put("season", season)
                    }))
                }
                JSONObject().put("info", JSONObject().put("name", show.getString("name"))).put("episodes", episodes)
            }
            "get_short_epg" -> {
                val channel = url.queryParameter("stream_id")?.toLongOrNull()?.let(StubData::channel) ?: return notFound()
                val limit = url.queryParameter("limit")?.toIntOrNull() ?: 4
                val now = System.currentTimeMillis() / 1000L
                JSONObject().put("epg_listings", JSONArray(StubData.schedule(channel).filter { it.stopSec > now }.take(limit).map { p ->
                    JSONObject().put("title", b64(p.title)).put("description", b64(p.description))
                        .put("start", StubData.utc(p.startSec, "yyyy-MM-dd HH:mm:ss"))
                        .put("end", StubData.utc(p.stopSec, "yyyy-MM-dd HH:mm:ss"))
                        .put("start_timestamp", p.startSec.toString()).put("stop_timestamp", p.stopSec.toString())
                }))
            }
            "" -> JSONObject().put("user_info", JSONObject().put("username", url.queryParameter("username")).put("auth", 1).put("status", "Active"))
            else -> return notFound()
        }
        return MockResponse().setHeader("Content-Type", "application/json").setBody(body.toString())
    }

    private fun categories(section: String) = JSONArray(StubData.categories(section).map {
        JSONObject().put("category_id", it.getString("id")).put("category_name", it.getString("name")).put("parent_id", 0)
    })

    private fun xmltv(): String = buildString {
        append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<tv>\n")
        // Channels with a blank epgId are left out of the XMLTV entirely.
        val withEpg = StubData.channels.filter { it.optString("epgId").isNotBlank() }
        withEpg.forEach { append("<channel id=\"${esc(it.getString("epgId"))}\"><display-name>${esc(it.getString("name"))}</display-name></channel>\n") }
        withEpg.forEach { c ->
            StubData.schedule(c).forEach { p ->
                append("<programme start=\"${StubData.utc(p.startSec, "yyyyMMddHHmmss")} +0000\" stop=\"${StubData.utc(p.stopSec, "yyyyMMddHHmmss")} +0000\" channel=\"${esc(c.getString("epgId"))}\">")
                append("<title>${esc(p.title)}</title><desc>${esc(p.description)}</desc></programme>\n")
            }
        }
        append("</tv>\n")
    }

    /**
     * The playlist has one one-second segment and ends with EXT-X-ENDLIST. HLS players therefore
     * treat it as a finished one-second video, not a live stream they keep reloading for new
     * segments.
     */
    private fun playlist() = "#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:1\n#EXT-X-MEDIA-SEQUENCE:0\n" +
        "#EXTINF:1.0,\n/media/sample.ts\n#EXT-X-ENDLIST\n"

    private fun authorized(user: String?, pass: String?): Boolean =
        StubData.objects(StubData.provider.getJSONArray("xtreamUsers"))
            .any { it.getString("username") == user && it.getString("password") == pass }

    private fun b64(text: String) = java.util.Base64.getEncoder().encodeToString(text.toByteArray())
    private fun esc(s: String) = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
    private fun xml(body: String) = MockResponse().setHeader("Content-Type", "application/xml").setBody(body)
    private fun media(name: String, type: String) =
        MockResponse().setHeader("Content-Type", type).setBody(Buffer().write(StubData.media(name)))
    private fun refused() = MockResponse().setResponseCode(401).setBody("{\"user_info\":{\"auth\":0}}")
    private fun notFound() = MockResponse().setResponseCode(404)
}
