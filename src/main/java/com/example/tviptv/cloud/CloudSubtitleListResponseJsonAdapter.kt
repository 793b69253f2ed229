/*
 * Decodes and encodes CloudSubtitleListResponse with Moshi, matching the five JSON keys in options
 * by position. fromJson reads each known key through a per-type delegate adapter, skips unknown
 * keys, and records which keys appeared in a bitmask. If all five keys appear, it calls the
 * primary constructor directly. Otherwise it calls the Kotlin defaults constructor, which is found
 * by reflection and cached in constructorRef. toJson always writes the same five names in a fixed
 * order.
 */
package com.example.tviptv.cloud

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class CloudSubtitleListResponseJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<CloudSubtitleListResponse>() {
    /**
     * selectName returns a key's position in this list, so the branches in fromJson depend on this
     * order; a name not in the list yields -1.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("ok", "count", "subtitles", "error", "message")

    private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.java, emptySet(), "ok")

    private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.java, emptySet(), "count")

    private val listOfCloudSubtitleItemAdapter: JsonAdapter<List<CloudSubtitleItem>> = moshi.adapter(Types.newParameterizedType(List::class.java, CloudSubtitleItem::class.java), emptySet(), "subtitles")

    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java, emptySet(), "error")

    @Volatile
    private var constructorRef: Constructor<CloudSubtitleListResponse>? = null

    override fun toString(): String = buildString(47) {
            append("GeneratedJsonAdapter(").append("CloudSubtitleListResponse")
            append(')')
        }

    override fun fromJson(reader: JsonReader): CloudSubtitleListResponse {
        // ok and count start as false and 0 rather than null because the reflective constructor
        // takes an unboxed boolean and int; when a key is missing, its set mask bit makes the
        // constructor ignore the placeholder and use the default.
        var ok: Boolean? = false
        var count: Int? = 0
        var subtitles: List<CloudSubtitleItem>? = null
        var error: String? = null
        var message: String? = null
        // Each cleared bit marks a property that was present in the JSON.
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    // An explicit JSON null for ok, count or subtitles throws, while an absent key
                    // is accepted and defaulted; a repeated key overwrites the earlier value and
                    // leaves its bit cleared.
                    ok = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("ok", "ok", reader)
                    mask0 = mask0 and 0xfffffffe.toInt()
                }
                1 -> {
                    count = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("count", "count", reader)
                    mask0 = mask0 and 0xfffffffd.toInt()
                }
                2 -> {
                    subtitles = listOfCloudSubtitleItemAdapter.fromJson(reader) ?: throw Util.unexpectedNull("subtitles", "subtitles", reader)
                    mask0 = mask0 and 0xfffffffb.toInt()
                }
                3 -> {
                    error = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffffff7.toInt()
                }
                4 -> {
                    message = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xffffffef.toInt()
                }
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // Clearing all five low bits gives -1 and not 0x1F, which equals 0xffffffe0, so every key
        // was seen and the casts hold. Example: a body with only ok and subtitles leaves mask0 at
        // 0xfffffffa, so count, error and message take their defaults.
        if (mask0 == 0xffffffe0.toInt()) {
            return CloudSubtitleListResponse(
                ok = ok as Boolean,
                count = count as Int,
                subtitles = subtitles as List<CloudSubtitleItem>,
                error = error,
                message = message,
            )
        }
        // Missing properties fall back to the constructor defaults.
        val localConstructor: Constructor<CloudSubtitleListResponse> = this.constructorRef
            ?: CloudSubtitleListResponse::class.java.getDeclaredConstructor(
                Boolean::class.javaPrimitiveType,
                Int::class.javaPrimitiveType,
                List::class.java,
                String::class.java,
                String::class.java,
                Int::class.javaPrimitiveType,
                Util.DEFAULT_CONSTRUCTOR_MARKER,
            ).also { this.constructorRef = it }
        // The mask fills the trailing Int slot and null fills the marker slot; two concurrent
        // first calls may each perform the lookup before the cache is set.
        return localConstructor.newInstance(ok, count, subtitles, error, message, mask0, null)
    }

    override fun toJson(writer: JsonWriter, value_: CloudSubtitleListResponse?) {
        if (value_ == null) {
            // Null values are refused here; writing one needs the nullSafe wrapper named in the
            // message.
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("ok")
        booleanAdapter.toJson(writer, value_.ok)
        writer.name("count")
        intAdapter.toJson(writer, value_.count)
        writer.name("subtitles")
        listOfCloudSubtitleItemAdapter.toJson(writer, value_.subtitles)
        writer.name("error")
        nullableStringAdapter.toJson(writer, value_.error)
        writer.name("message")
        nullableStringAdapter.toJson(writer, value_.message)
        writer.endObject()
    }
}
