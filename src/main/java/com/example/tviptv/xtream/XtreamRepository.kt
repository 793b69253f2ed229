/*
 * Wraps the Xtream API with fixed credentials and caches categories, stream lists, series lists,
 * series info and short EPG in concurrent maps, each with its own time-to-live. Each cached read
 * returns a fresh-enough entry, otherwise fetches and stores it, and on failure falls back to the
 * stale entry or rethrows. Fetching VOD lists and series info also records each stream's container
 * extension. The URL builders later read those extensions, so movie and episode URLs get their
 * real extension only after the matching list or series info has been fetched.
 */
package com.example.tviptv.xtream

import com.example.tviptv.provider.ContentProviderRepository
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class XtreamRepository(
    private val api: XtreamApi,
    private val user: String,
    private val pass: String,
    private val baseUrl: String
) : ContentProviderRepository {

    /**
     * savedAtMs is the clock reading taken before the fetch starts, and each read compares it
     * against the TTL for its kind.
     */
    private data class CacheEntry<T>(val value: T, val savedAtMs: Long)

    private val catsCache = ConcurrentHashMap<String, CacheEntry<List<Category>>>()
    private val streamsCache = ConcurrentHashMap<String, CacheEntry<List<StreamItem>>>()
    private val seriesCache = ConcurrentHashMap<String, CacheEntry<List<SeriesItem>>>()
    private val seriesInfoCache = ConcurrentHashMap<Long, CacheEntry<SeriesInfoResponse>>()
    private val epgCache = ConcurrentHashMap<Long, CacheEntry<List<EpgListing>>>()
    /**
     * Filled only by vodStreams (on a network fetch, not a cache hit) and vodStreamsAll; later
     * lists overwrite earlier values and nothing is ever removed.
     */
    private val vodExtById = ConcurrentHashMap<Long, String>()
    /**
     * Filled only when seriesInfo actually fetches from the API; a cache hit adds nothing.
     */
    private val episodeExtByStreamId = ConcurrentHashMap<Long, String>()

    // Категории и списки держим 48 часов, seriesInfo — неделю, EPG — 10 минут.
    private val ttlCatsMs = 48L * 60L * 60L * 1000L
    /**
     * 48 h works out to 172,800,000 ms.
     */
    private val ttlListsMs = 48L * 60L * 60L * 1000L
    private val ttlSeriesInfoMs = 7L * 24L * 60L * 60L * 1000L
    /**
     * 10 min works out to 600,000 ms, so EPG is refetched far more often than the catalog.
     */
    private val ttlEpgMs = 10L * 60L * 1000L

    // Если live-категории не загрузились, пробуем VOD; ошибка VOD пробрасывается дальше.
    override suspend fun validate(): Boolean = withContext(Dispatchers.IO) {
        // This either returns true or throws; it never returns false.
        runCatching { liveCategories(); true }
            .getOrElse {
                vodCategories()
                true
            }
    }

    override suspend fun liveCategories(): List<Category> =
        cachedCats("live") { api.categories(user, pass, "get_live_categories") }

    override suspend fun vodCategories(): List<Category> =
        cachedCats("vod") { api.categories(user, pass, "get_vod_categories") }

    override suspend fun seriesCategories(): List<Category> =
        cachedCats("series") { api.categories(user, pass, "get_series_categories") }

    override suspend fun liveStreams(categoryId: String?): List<StreamItem> =
        cachedStreams("live:$categoryId") {
            api.liveStreams(user, pass, categoryId = categoryId)
        }

    override suspend fun vodStreams(categoryId: String?): List<StreamItem> =
        cachedStreams("vod:$categoryId") {
            // The list passes through unchanged; also only records extensions as a side effect.
            api.vodStreams(user, pass, categoryId = categoryId).also { list ->
                list.forEach { s ->
                    val id = s.streamId
                    val ext = s.containerExtension
                    if (id != null && !ext.isNullOrBlank()) {
                        // The value is trimmed here but not lowercased; the URL builders lowercase
                        // it when they read it.
                        vodExtById[id] = ext.trim()
                    }
                }
            }
        }

    override suspend fun series(categoryId: String?): List<SeriesItem> =
        cachedSeries("series:$categoryId") {
            api.series(user, pass, categoryId = categoryId)
        }

    override suspend fun seriesInfo(seriesId: Long): SeriesInfoResponse = withContext(Dispatchers.IO) {
        val now = System.currentTimeMillis()
        val cached = seriesInfoCache[seriesId]
        if (cached != null && now - cached.savedAtMs < ttlSeriesInfoMs) {
            return@withContext cached.value
        }

        try {
            api.seriesInfo(user, pass, seriesId = seriesId).also { info ->
                info.episodes?.values?.flatten()?.forEach { ep ->
                    val sid = ep.streamId
                    val ext = ep.containerExtension
                    if (sid != null && !ext.isNullOrBlank()) {
                        episodeExtByStreamId[sid] = ext.trim()
                    }
                }
                // The entry is stored only after the extension map is updated, so a later cache
                // hit can rely on those extensions.
                seriesInfoCache[seriesId] = CacheEntry(info, now)
            }
        } catch (e: Throwable) {
            // Any Throwable lands here. An expired entry is still returned; with no entry at all,
            // the original error propagates.
            cached?.value ?: throw e
        }
    }

    override suspend fun shortEpg(streamId: Long, limit: Int): List<EpgListing> = withContext(Dispatchers.IO) {
        val now = System.currentTimeMillis()
        val cached = epgCache[streamId]
        if (cached != null && now - cached.savedAtMs < ttlEpgMs) {
            return@withContext cached.value
        }

        try {
            // The cache key is the stream id alone, so within ten minutes a hit returns the list
            // fetched with the first limit used.
            val decoded = api.shortEpg(user, pass, streamId = streamId, limit = limit)
                .listings
                .map { EpgTextDecoder.cleanListing(it) }
            // The listings are stored after cleaning, so cache hits return already-cleaned text.
            decoded.also { epgCache[streamId] = CacheEntry(it, now) }
        } catch (e: Throwable) {
            cached?.value ?: throw e
        }
    }

    /**
     * baseUrl is concatenated directly with "live/", so it must already end in a slash; for stream
     * 42 this gives "<baseUrl>live/<user>/<pass>/42.m3u8".
     */
    fun liveUrlPrimary(streamId: Long): String = "${baseUrl}live/$user/$pass/$streamId.m3u8"
    fun liveUrlFallbacks(streamId: Long): List<String> = listOf(
        "${baseUrl}live/$user/$pass/$streamId.ts",
        "${baseUrl}live/$user/$pass/$streamId"
    )

    fun movieUrlPrimary(streamId: Long, extHint: String? = null): String {
        // The hint wins if it is non-blank, then the recorded extension, then "mp4"; a hint of "
        // MKV " becomes "mkv".
        val ext = (extHint?.trim()?.lowercase()?.takeIf { it.isNotBlank() } ?: vodExtById[streamId]?.trim()?.lowercase())
            ?.takeIf { it.isNotBlank() } ?: "mp4"
        return "${baseUrl}movie/$user/$pass/$streamId.$ext"
    }

    fun movieUrlFallbacks(streamId: Long, extHint: String? = null): List<String> {
        // Unlike the primary, this leaves out the "mp4" default. With no hint and nothing
        // recorded, the primary is .mp4 and the fallbacks are .mp4, .mkv, .avi, .ts, .m3u8, then
        // no extension. With hint "mkv", the fallbacks are .mp4, .avi, .ts, .m3u8, then no
        // extension.
        val extOrig = (extHint?.trim()?.lowercase()?.takeIf { it.isNotBlank() } ?: vodExtById[streamId]?.trim()?.lowercase()).orEmpty()
        // A linked set keeps insertion order and drops repeated URLs.
        val out = linkedSetOf<String>()
        fun add(ext: String?) {
            val v = ext?.trim()?.lowercase().orEmpty()
            if (v.isNotBlank() && v != extOrig) out.add("${baseUrl}movie/$user/$pass/$streamId.$v")
        }
        // Порядок: сначала файловые контейнеры, потом HLS, потом без extension.
        add("mp4")
        add("mkv")
        add("avi")
        add("ts")
        add("m3u8")
        // This is added without going through add(), so the extensionless URL is always last and
        // is never excluded.
        out.add("${baseUrl}movie/$user/$pass/$streamId")
        return out.toList()
    }

    fun seriesEpisodeUrlPrimary(streamId: Long): String {
        // The episode map takes precedence over the VOD map; both only ever hold non-blank values.
        val ext = (episodeExtByStreamId[streamId]?.trim()?.lowercase() ?: vodExtById[streamId]?.trim()?.lowercase())
            ?.takeIf { it.isNotBlank() } ?: "mp4"
        return "${baseUrl}series/$user/$pass/$streamId.$ext"
    }

    fun seriesEpisodeUrlFallbacks(streamId: Long): List<String> {
        // extOrig follows the same precedence as the primary but without the "mp4" default, so as
        // with movies, .mp4 can appear in both the primary and the fallbacks.
        val extOrig = (episodeExtByStreamId[streamId] ?: vodExtById[streamId])?.trim()?.lowercase().orEmpty()
        val out = linkedSetOf<String>()
        fun add(ext: String?) {
            val v = ext?.trim()?.lowercase().orEmpty()
            if (v.isNotBlank() && v != extOrig) out.add("${baseUrl}series/$user/$pass/$streamId.$v")
        }
        add("mp4")
        add("mkv")
        add("avi")
        add("ts")
        add("m3u8")
        out.add("${baseUrl}series/$user/$pass/$streamId")
        return out.toList()
    }

    /**
     * The *All methods bypass every TTL cache and call the API each time.
     */
    override suspend fun liveStreamsAll(): List<StreamItem> = withContext(Dispatchers.IO) {
        api.liveStreamsAll(user, pass)
    }

    override suspend fun vodStreamsAll(): List<StreamItem> = withContext(Dispatchers.IO) {
        // This records extensions just like vodStreams, so either path makes movieUrlPrimary
        // choose the real container.
        api.vodStreamsAll(user, pass).also { list ->
            list.forEach { s ->
                val id = s.streamId
                val ext = s.containerExtension
                if (id != null && !ext.isNullOrBlank()) {
                    vodExtById[id] = ext.trim()
                }
            }
        }
    }

    override suspend fun seriesAll(): List<SeriesItem> = withContext(Dispatchers.IO) {
        api.seriesAll(user, pass)
    }

    // ContentProviderRepository
    override suspend fun liveUrl(streamId: Long): String = liveUrlPrimary(streamId)

    /**
     * The interface exposes only primary URLs; fallback lists are reachable only through this
     * class's own public methods.
     */
    override suspend fun movieUrl(streamId: Long, extHint: String?): String = movieUrlPrimary(streamId, extHint)

    override suspend fun seriesEpisodeUrl(streamId: Long): String = seriesEpisodeUrlPrimary(streamId)

    // ----- cache helpers -----

    private suspend fun cachedCats(kind: String, block: suspend () -> List<Category>): List<Category> =
        withContext(Dispatchers.IO) {
        // Keys look like "cats:live", all in one map for the three category kinds.
        val key = "cats:$kind"
            val now = System.currentTimeMillis()
        val cached = catsCache[key]
            if (cached != null && now - cached.savedAtMs < ttlCatsMs) return@withContext cached.value
        try {
                block().also { catsCache[key] = CacheEntry(it, now) }
        } catch (e: Throwable) {
                cached?.value ?: throw e
            }
        }

    /**
     * This follows the same read, fetch, store and stale-fallback pattern as cachedCats, but the
     * caller builds the whole key.
     */
    private suspend fun cachedStreams(key: String, block: suspend () -> List<StreamItem>): List<StreamItem> =
        withContext(Dispatchers.IO) {
        val now = System.currentTimeMillis()
        val cached = streamsCache[key]
            if (cached != null && now - cached.savedAtMs < ttlListsMs) return@withContext cached.value
        try {
                block().also { streamsCache[key] = CacheEntry(it, now) }
        } catch (e: Throwable) {
                cached?.value ?: throw e
            }
        }

    /**
     * This follows the same pattern again for series lists, which share the 48-hour list TTL with
     * streams.
     */
    private suspend fun cachedSeries(key: String, block: suspend () -> List<SeriesItem>): List<SeriesItem> =
        withContext(Dispatchers.IO) {
        val now = System.currentTimeMillis()
        val cached = seriesCache[key]
            if (cached != null && now - cached.savedAtMs < ttlListsMs) return@withContext cached.value
        try {
                block().also { seriesCache[key] = CacheEntry(it, now) }
        } catch (e: Throwable) {
                cached?.value ?: throw e
            }
        }

}
