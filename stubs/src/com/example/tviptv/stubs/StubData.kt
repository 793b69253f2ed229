// Stand-in data of the IPTV provider stand-ins (XtreamStub, StalkerPortalStub): reads
// stubs/data/provider.json (system property "stubs.data" names another folder) and the small media
// files in stubs/data/media/, and computes each channel's programme schedule around the time asked.
package com.example.tviptv.stubs

import java.io.File
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import org.json.JSONArray
import org.json.JSONObject

object StubData {
    val dir: File get() = File(System.getProperty("stubs.data") ?: "stubs/data")

    val provider: JSONObject by lazy { JSONObject(File(dir, "provider.json").readText()) }

    fun media(name: String): ByteArray = File(dir, "media/$name").readBytes()

    fun objects(array: JSONArray?): List<JSONObject> =
        if (array == null) emptyList() else (0 until array.length()).map { array.getJSONObject(it) }

    fun section(name: String): JSONObject = provider.getJSONObject(name)
    fun categories(section: String): List<JSONObject> = objects(section(section).getJSONArray("categories"))
    val channels: List<JSONObject> get() = objects(section("live").getJSONArray("channels"))
    val movies: List<JSONObject> get() = objects(section("vod").getJSONArray("movies"))
    val shows: List<JSONObject> get() = objects(section("series").getJSONArray("shows"))

    fun channel(id: Long): JSONObject? = channels.firstOrNull { it.getLong("id") == id }
    fun movie(id: Long): JSONObject? = movies.firstOrNull { it.getLong("id") == id }
    fun show(id: Long): JSONObject? = shows.firstOrNull { it.getLong("id") == id }

    /** Season number → episodes of a show, in season order. */
    fun seasons(show: JSONObject): List<Pair<Int, List<JSONObject>>> {
        val seasons = show.getJSONObject("seasons")
        return seasons.keys().asSequence().map { it.toInt() to objects(seasons.getJSONArray(it)) }.sortedBy { it.first }.toList()
    }

    fun episode(id: Long): JSONObject? =
        shows.asSequence().flatMap { seasons(it).asSequence() }.flatMap { it.second.asSequence() }
            .firstOrNull { it.getLong("id") == id }

    data class Programme(val startSec: Long, val stopSec: Long, val title: String, val description: String)

    /**
     * A channel's programmes run back to back from one hour before the current hour, so "now" always
     * falls inside the schedule.
     */
    fun schedule(channel: JSONObject, nowMs: Long = System.currentTimeMillis()): List<Programme> {
        /**
         * Every channel's schedule starts an hour before the current UTC hour, whatever the
         * source, so unlike a real guide it never covers other days. For example, at 14:37 UTC the
         * first programme starts at 13:00.
         */
        var start = (nowMs / 3_600_000L) * 3_600L - 3_600L
        return objects(channel.optJSONArray("programmes")).map { p ->
            val stop = start + p.getInt("minutes") * 60L
            Programme(start, stop, p.getString("title"), p.optString("description")).also { start = stop }
        }
    }

    fun utc(sec: Long, pattern: String): String =
        SimpleDateFormat(pattern, Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }.format(sec * 1000L)
}
