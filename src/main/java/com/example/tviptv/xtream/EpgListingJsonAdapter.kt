/*
 * Reads and writes EpgListing as a JSON object keyed by the @Json names. fromJson matches each key
 * to its index in options, reads it with the string or long adapter, and clears that field's bit
 * in mask. Once all six keys have appeared, it calls the constructor directly. Otherwise it goes
 * through Kotlin's defaults constructor, so every unseen field takes its declared default. toJson
 * always writes all six keys in the same order.
 */
package com.example.tviptv.xtream

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class EpgListingJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<EpgListing>() {

    /**
     * This order fixes the indexes that selectName returns, and the when branches below depend on
     * them. Adding a key needs a new branch and a new mask bit.
     */
    private val options: JsonReader.Options = JsonReader.Options.of(
        "title",
        "description",
        "start",
        "end",
        "start_timestamp",
        "stop_timestamp",
    )

    private val nullableStringAdapter: JsonAdapter<String?> =
        moshi.adapter(String::class.java, emptySet(), "title")

    private val nullableLongAdapter: JsonAdapter<Long?> =
        moshi.adapter(Long::class.javaObjectType, emptySet(), "startTimestamp")

    /**
     * Caches the reflective defaults constructor after its first lookup. Volatile makes the cached
     * reference visible across threads, and a race between threads only repeats the lookup.
     */
    @Volatile
    private var constructorRef: Constructor<EpgListing>? = null

    override fun fromJson(reader: JsonReader): EpgListing {
        var title: String? = null
        var description: String? = null
        var start: String? = null
        var end: String? = null
        var startTimestamp: Long? = null
        var stopTimestamp: Long? = null
        // Starts with every bit set, and bit n stays set while the key at options index n is
        // absent. A key that is present with a JSON null still clears its bit.
        var mask = -1

        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    // Names not in options are skipped together with their values.
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    title = nullableStringAdapter.fromJson(reader)
                    mask = mask and 1.inv()
                }
                1 -> {
                    description = nullableStringAdapter.fromJson(reader)
                    mask = mask and 2.inv()
                }
                2 -> {
                    start = nullableStringAdapter.fromJson(reader)
                    mask = mask and 4.inv()
                }
                3 -> {
                    end = nullableStringAdapter.fromJson(reader)
                    mask = mask and 8.inv()
                }
                4 -> {
                    startTimestamp = nullableLongAdapter.fromJson(reader)
                    mask = mask and 16.inv()
                }
                5 -> {
                    stopTimestamp = nullableLongAdapter.fromJson(reader)
                    mask = mask and 32.inv()
                }
            }
        }
        reader.endObject()

        // -64 is -1 with the low six bits cleared, so this path runs only when all six keys were
        // read. For example, an object with just title and start leaves -1 with bits 0 and 2
        // cleared, which is -6, so the constructor path below runs instead.
        if (mask == -64) {
            return EpgListing(
                title = title,
                description = description,
                start = start,
                end = end,
                startTimestamp = startTimestamp,
                stopTimestamp = stopTimestamp,
            )
        }

        // The defaults constructor takes the six fields, then the mask, then a marker. Each bit
        // still set in the mask makes the matching parameter use its default, which here is null.
        val localConstructor = constructorRef ?: EpgListing::class.java.getDeclaredConstructor(
            String::class.java,
            String::class.java,
            String::class.java,
            String::class.java,
            Long::class.javaObjectType,
            Long::class.javaObjectType,
            Int::class.javaPrimitiveType,
            Util.DEFAULT_CONSTRUCTOR_MARKER,
        ).also { constructorRef = it }

        return localConstructor.newInstance(
            title,
            description,
            start,
            end,
            startTimestamp,
            stopTimestamp,
            mask,
            null,
        )
    }

    override fun toJson(writer: JsonWriter, value: EpgListing?) {
        // A null listing is rejected instead of being written as JSON null; wrapping the adapter
        // with nullSafe handles that case.
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("title")
        nullableStringAdapter.toJson(writer, value.title)
        writer.name("description")
        nullableStringAdapter.toJson(writer, value.description)
        writer.name("start")
        nullableStringAdapter.toJson(writer, value.start)
        writer.name("end")
        nullableStringAdapter.toJson(writer, value.end)
        writer.name("start_timestamp")
        nullableLongAdapter.toJson(writer, value.startTimestamp)
        writer.name("stop_timestamp")
        nullableLongAdapter.toJson(writer, value.stopTimestamp)
        writer.endObject()
    }

    override fun toString(): String = buildString(32) {
        append("GeneratedJsonAdapter(EpgListing)")
    }
}
