/*
 * Fetches XMLTV guides and writes them into EpgDatabase. Each public refresh builds a source id, a
 * document id and a URL, then hands them to import. import skips the download if that document
 * succeeded within the last 12 hours. Otherwise it clears that document's rows and parses the
 * response inside one transaction, then records the outcome in source state. parse streams the XML
 * with children, unzipped detects compressed bodies, and xmltvTime turns XMLTV timestamps into
 * epoch milliseconds.
 */
package com.example.tviptv.epg

import android.content.Context
import android.util.Xml
import androidx.room.withTransaction
import com.example.tviptv.net.NetworkModule
import com.example.tviptv.prefs.XtreamCreds
import java.io.BufferedInputStream
import java.io.IOException
import java.io.InputStream
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.zip.GZIPInputStream
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import org.xmlpull.v1.XmlPullParser

/**
 * Downloads XMLTV guides into [EpgDatabase]: the provider's `xmltv.php` and the outside sources of
 * [EpgSource]. A download replaces its own rows in one transaction, so a failed one leaves the old
 * guide in place. Programmes outside the window the guide is read in (−2 h … +9 d) are not stored.
 */
class EpgImporter(context: Context) {
    companion object {
        /**
         * If a document's last success is younger than this 12 hours, and no error has been
         * recorded since, it is skipped unless forced.
         */
        private const val FRESH_MS = 12 * 60 * 60_000L
        /**
         * The number of channel rows, and separately of programme rows, that are buffered before
         * each insert. This keeps memory bounded on large guides.
         */
        private const val BATCH = 500
        /**
         * The length given to a programme whose stop time is missing or not after its start.
         */
        private const val DEFAULT_PROGRAM_DURATION_MS = 2 * 60 * 60_000L

        /** The provider's address (scheme, host, port) and user: one guide per account. */
        fun providerKey(creds: XtreamCreds): String {
            // If the address can't be parsed, the key falls back to the trimmed, lowercased raw
            // address. The username is used as given.
            val root = providerRoot(creds.baseUrl)
            return "${root?.toString() ?: creds.baseUrl.trim().lowercase()}|${creds.username}"
        }

        fun providerSourceId(providerKey: String): String = "provider:$providerKey"

        private fun providerRoot(baseUrl: String): HttpUrl? {
            val raw = baseUrl.trim()
            // An address without a scheme is treated as http.
            val withScheme = if (raw.startsWith("http://", true) || raw.startsWith("https://", true)) raw else "http://$raw"
            // Setting the path to "/" and dropping the query and fragment leaves only scheme, host
            // and port. Two addresses that differ only in path therefore share one root and one
            // key.
            return withScheme.toHttpUrlOrNull()?.newBuilder()?.encodedPath("/")?.query(null)?.fragment(null)?.build()
        }

        /** XMLTV time "yyyyMMddHHmmss +hhmm"; seconds and offset may be missing (then UTC). */
        internal fun xmltvTime(raw: String?): Long? {
            val s = raw?.trim().orEmpty()
            // The leading digits hold the date and time. With fewer than 12 (down to minutes) the
            // timestamp is rejected.
            val digits = s.takeWhile { it.isDigit() }
            if (digits.length < 12) return null
            // The offset must be a sign followed by exactly four digits. Something like "+01:00"
            // doesn't match and is read as UTC.
            val offset = s.drop(digits.length).trim().takeIf { it.matches(Regex("[+-]\\d{4}")) } ?: "+0000"
            return runCatching {
                // Missing seconds are padded with zeros and digits past 14 are dropped, so 12
                // digits read as whole minutes. Any parse failure returns null.
                SimpleDateFormat("yyyyMMddHHmmss Z", Locale.US).parse("${digits.take(14).padEnd(14, '0')} $offset")?.time
            }.getOrNull()
        }
    }

    private val appContext = context.applicationContext
    private val db = EpgDatabase.get(appContext)

    /** The provider's XMLTV; its channels are found by `epg_channel_id` or by name. */
    suspend fun refreshProvider(creds: XtreamCreds, force: Boolean): EpgRefreshReport {
        // The provider uses its source id as its document id too, so one download replaces all its
        // programmes and channels.
        val sourceId = providerSourceId(providerKey(creds))
        val url = providerRoot(creds.baseUrl)?.newBuilder()
            ?.addPathSegment("xmltv.php")
            ?.addQueryParameter("username", creds.username)
            ?.addQueryParameter("password", creds.password)
            ?.build()?.toString()
            ?: return EpgRefreshReport(errors = mapOf(sourceId to "invalid provider address"))
        // The client is only built inside import after the freshness check, so a skipped download
        // never creates one.
        return import(sourceId, sourceId, url, force, channelsToo = true) {
            NetworkModule.providerOkHttp(appContext, creds.baseUrl)
        }
    }

    suspend fun refreshSource(source: EpgSource, creds: XtreamCreds, force: Boolean): EpgRefreshReport =
        import(source.id, source.id, source.url, force, channelsToo = true) { NetworkModule.okHttp(appContext) }

    /** Provider first, then the outside sources in their order. */
    suspend fun refreshAll(creds: XtreamCreds, force: Boolean): EpgRefreshReport =
        EpgSource.entries.fold(refreshProvider(creds, force)) { report, source ->
            report + refreshSource(source, creds, force)
        }

    /** One MojTV channel's programmes, fetched when a mapping to it has none stored. */
    suspend fun refreshMojTvChannel(channelId: String, channelName: String): EpgRefreshReport {
        val source = EpgSource.MOJTV
        // The channel is passed as a query parameter on the source's address. If that address
        // can't be parsed, an error report is returned and no state is written.
        val url = source.url.toHttpUrlOrNull()?.newBuilder()?.addQueryParameter("channel", channelId)?.build()?.toString()
            ?: return EpgRefreshReport(errors = mapOf(source.id to "invalid address"))
        // A per-channel document id means only this channel's earlier download is cleared, not the
        // whole source. force is true, so the 12-hour check never skips it. channelsToo is false
        // so the source's channel list stays, and onlyChannel drops every other channel in the
        // response.
        return import(source.id, "${source.id}:$channelId", url, true, channelsToo = false, onlyChannel = channelId) {
            NetworkModule.okHttp(appContext)
        }.also {
            // The one channel row is added only after a successful import, so a failed fetch
            // leaves the channel table as it was.
            if (it.errors.isEmpty()) {
                db.channelDao().upsertAll(listOf(EpgChannelEntity(source.id, channelId, channelName, EpgMatcher.normalize(channelName))))
            }
        }
    }

    private suspend fun import(
        sourceId: String,
        documentId: String,
        url: String,
        force: Boolean,
        channelsToo: Boolean,
        onlyChannel: String? = null,
        client: () -> OkHttpClient,
    ): EpgRefreshReport = withContext(Dispatchers.IO) {
        val now = System.currentTimeMillis()
        val state = db.sourceStateDao().get(documentId)
        // Four conditions must all hold for a skip: no force, a state row, no recorded error, and
        // a success between 0 and 12 hours ago. A lastSuccessAt later than now gives a negative
        // age, so that download is not skipped.
        if (!force && state != null && state.lastError.isNullOrBlank() && now - state.lastSuccessAt in 0 until FRESH_MS) {
            return@withContext EpgRefreshReport(skipped = listOf(documentId))
        }
        try {
            // use closes the response after parse has read the body, even if parsing fails.
            val counts = client().newCall(Request.Builder().url(url).build()).execute().use { response ->
                if (!response.isSuccessful) throw IOException("HTTP ${response.code}")
                // Clearing and parsing share one transaction. If the download or parse throws, the
                // deletes roll back with it and the previous guide stays.
                db.withTransaction {
                    db.programDao().clearDocument(sourceId, documentId)
                    if (channelsToo) db.channelDao().clearSource(sourceId)
                    parse(unzipped(response.body!!.byteStream()), sourceId, documentId, onlyChannel, now)
                }
            }
            // The state is written only after the transaction has committed. Its counts are the
            // rows parse actually stored.
            db.sourceStateDao().upsert(
                EpgSourceStateEntity(documentId, sourceId, now, now, null, counts.first, counts.second),
            )
            EpgRefreshReport(refreshed = listOf(documentId), channelCount = counts.first, programCount = counts.second)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // The message is cut to 180 characters, with the exception's class name used when
            // there is none. Copying the old state keeps lastSuccessAt but sets lastError, so the
            // next call won't count the document as fresh.
            val error = e.message?.take(180) ?: e::class.java.simpleName
            db.sourceStateDao().upsert(
                (state ?: EpgSourceStateEntity(documentId, sourceId)).copy(lastAttemptAt = now, lastError = error),
            )
            EpgRefreshReport(errors = mapOf(documentId to error))
        }
    }

    private fun unzipped(raw: InputStream): InputStream {
        val input = BufferedInputStream(raw)
        // Marking before the two-byte peek lets reset rewind the stream, so the parser still sees
        // the first bytes.
        input.mark(2)
        // The body is treated as gzip only when it starts with the two gzip magic bytes. Otherwise
        // the stream is read as plain XML.
        val gzip = input.read() == 0x1f && input.read() == 0x8b
        input.reset()
        return if (gzip) GZIPInputStream(input) else input
    }

    /** Streams the document into the tables in batches; returns (channels, programmes) stored. */
    private suspend fun parse(
        input: InputStream,
        sourceId: String,
        documentId: String,
        onlyChannel: String?,
        now: Long,
    ): Pair<Int, Int> {
        // The window runs from 2 hours before now to 9 days after it. A programme is kept if it
        // overlaps the window at all.
        val fromMs = now - 2 * 60 * 60_000L
        val toMs = now + 9 * 24 * 60 * 60_000L
        val channels = ArrayList<EpgChannelEntity>()
        val programs = ArrayList<EpgProgramEntity>()
        var channelCount = 0
        var programCount = 0
        // Each list is written once it holds BATCH rows. A call with all set also writes a shorter
        // remainder, which is what the final call after the loop does.
        suspend fun flush(all: Boolean) {
            if (channels.size >= BATCH || (all && channels.isNotEmpty())) {
                db.channelDao().upsertAll(channels); channelCount += channels.size; channels.clear()
            }
            if (programs.size >= BATCH || (all && programs.isNotEmpty())) {
                db.programDao().upsertAll(programs); programCount += programs.size; programs.clear()
            }
        }
        val parser = Xml.newPullParser()
        parser.setInput(input, null)
        while (parser.next() != XmlPullParser.END_DOCUMENT) {
            if (parser.eventType != XmlPullParser.START_TAG) continue
            when (parser.name) {
                "channel" -> {
                    val id = parser.getAttributeValue(null, "id")?.trim().orEmpty()
                    var name = ""
                    // Only the first non-blank display-name is kept. A channel with none is shown
                    // under its id.
                    parser.children { if (it == "display-name" && name.isBlank()) name = parser.nextText().trim() }
                    if (id.isNotBlank() && (onlyChannel == null || id == onlyChannel)) {
                        val shown = name.ifBlank { id }
                        channels += EpgChannelEntity(sourceId, id, shown, EpgMatcher.normalize(shown))
                    }
                }
                "programme" -> {
                    val channel = parser.getAttributeValue(null, "channel")?.trim().orEmpty()
                    val start = xmltvTime(parser.getAttributeValue(null, "start"))
                    val stop = xmltvTime(parser.getAttributeValue(null, "stop"))
                    var title = ""
                    var desc = ""
                    parser.children {
                        when (it) {
                            "title" -> if (title.isBlank()) title = parser.nextText().trim()
                            "desc" -> if (desc.isBlank()) desc = parser.nextText().trim()
                        }
                    }
                    // Programmes with no parsable start, no channel or no title are dropped
                    // without a count. The continue skips that iteration's flush, but nothing new
                    // was buffered anyway.
                    if (start == null || channel.isBlank() || title.isBlank()) continue
                    if (onlyChannel != null && channel != onlyChannel) continue
                    // A programme starting at 20:00 with no stop time is given an end of 22:00
                    // before the window check.
                    val end = stop?.takeIf { it > start } ?: (start + DEFAULT_PROGRAM_DURATION_MS)
                    if (end <= fromMs || start >= toMs) continue
                    programs += EpgProgramEntity(sourceId, documentId, channel, start, end, title, desc.ifBlank { null })
                }
            }
            // This runs after every start tag handled at the top level, so no buffer grows past
            // BATCH rows.
            flush(all = false)
        }
        flush(all = true)
        return channelCount to programCount
    }

    /** Calls [block] with the name of each element inside the current one, up to its end tag. */
    private inline fun XmlPullParser.children(block: (String) -> Unit) {
        // At a START_TAG, depth counts the current element, and its matching END_TAG reports the
        // same depth. Reaching that end tag is how the loop knows the element is finished.
        // Elements nested at any depth are passed to block, except those it consumes with
        // nextText.
        val outer = depth
        while (true) {
            val event = next()
            if (event == XmlPullParser.END_DOCUMENT || (event == XmlPullParser.END_TAG && depth == outer)) return
            if (event == XmlPullParser.START_TAG) block(name)
        }
    }
}
