/*
 * Converts JSON objects to CloudCatalogJobResponse and back with Moshi, using two delegate
 * adapters: one for the nullable strings and one for the ints. fromJson reads names through a
 * fixed options table, keeps each value in a local, and clears one bit of a mask for each field it
 * sees. When all fourteen fields arrive it calls the primary constructor; otherwise it passes the
 * mask to the class's default-argument constructor, which it finds once by reflection and caches.
 * toJson writes all fourteen names in the same order as the options table.
 */
package com.example.tviptv.cloud

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor
import java.lang.reflect.Type

class CloudCatalogJobResponseJsonAdapter(
    moshi: Moshi
) : JsonAdapter<CloudCatalogJobResponse>() {
    /**
     * A name's position in this list is both the index selectName returns and the mask bit cleared
     * for it, so reordering names means changing the when branches and the bit constants below as
     * well.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("id", "status",
        "total", "done", "newItems", "updatedItems", "metadataOk", "metadataFailed", "subtitlesDownloaded",
        "subtitlesSkipped", "subtitlesNotFound", "subtitlesFailed", "current", "message")

    /**
     * The trailing name is used only in Moshi error messages; this one adapter serves id, status,
     * current and message.
     */
    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java, emptySet(),
        "id")

    /**
     * Primitive int adapter shared by all ten counter fields.
     */
    private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.javaPrimitiveType, emptySet(),
        "total")

    /**
     * Caches the reflective default-argument constructor; volatile makes a value stored by one
     * thread visible to others. Concurrent first calls may each do the lookup and store the same
     * constructor.
     */
    @Volatile
    private var constructorRef: Constructor<CloudCatalogJobResponse>? = null

    override fun toString(): String = buildString(45) {
        append("GeneratedJsonAdapter(").append("CloudCatalogJobResponse").append(')')
    }

    override fun fromJson(reader: JsonReader): CloudCatalogJobResponse {
        var id: String? = null
        var status: String? = null
        // Counters start at 0, the same as the class defaults, so the !! assertions in the
        // all-present branch never fail.
        var total: Int? = 0
        var done: Int? = 0
        var newItems: Int? = 0
        var updatedItems: Int? = 0
        var metadataOk: Int? = 0
        var metadataFailed: Int? = 0
        var subtitlesDownloaded: Int? = 0
        var subtitlesSkipped: Int? = 0
        var subtitlesNotFound: Int? = 0
        var subtitlesFailed: Int? = 0
        var current: String? = null
        var message: String? = null
        // All bits start set; bit n is cleared when the field at options index n is read, so a bit
        // still set later means that field was absent and takes its default.
        var mask: Int = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(this.options)) {
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    // Skipping the value leaves the reader at the next name, so extra keys are
                    // ignored instead of failing the parse.
                    reader.skipValue()
                }

                0 -> {
                    id = this.nullableStringAdapter.fromJson(reader)
                    // Clears bit 0; an explicit JSON null still counts as present and leaves id
                    // null.
                    mask = mask and 0xfffffffe.toInt()
                }

                1 -> {
                    status = this.nullableStringAdapter.fromJson(reader)
                    mask = mask and 0xfffffffd.toInt()
                }

                2 -> {
                    // A JSON null for a counter raises an exception naming the field, rather than
                    // falling back to 0.
                    total = this.intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("total",
                            "total", reader)

                    // Clears bit 2, matching total's index in options; each later counter clears
                    // the next bit up.
                    mask = mask and 0xfffffffb.toInt()
                }

                3 -> {
                    done = this.intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("done",
                            "done", reader)

                    mask = mask and 0xfffffff7.toInt()
                }

                4 -> {
                    newItems = this.intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("newItems",
                            "newItems", reader)

                    mask = mask and 0xffffffef.toInt()
                }

                5 -> {
                    updatedItems = this.intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("updatedItems",
                            "updatedItems", reader)

                    mask = mask and 0xffffffdf.toInt()
                }

                6 -> {
                    metadataOk = this.intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("metadataOk",
                            "metadataOk", reader)

                    mask = mask and 0xffffffbf.toInt()
                }

                7 -> {
                    metadataFailed = this.intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("metadataFailed",
                            "metadataFailed", reader)

                    mask = mask and 0xffffff7f.toInt()
                }

                8 -> {
                    subtitlesDownloaded = this.intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("subtitlesDownloaded",
                            "subtitlesDownloaded", reader)

                    mask = mask and 0xfffffeff.toInt()
                }

                9 -> {
                    subtitlesSkipped = this.intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("subtitlesSkipped",
                            "subtitlesSkipped", reader)

                    mask = mask and 0xfffffdff.toInt()
                }

                10 -> {
                    subtitlesNotFound = this.intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("subtitlesNotFound",
                            "subtitlesNotFound", reader)

                    mask = mask and 0xfffffbff.toInt()
                }

                11 -> {
                    subtitlesFailed = this.intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("subtitlesFailed",
                            "subtitlesFailed", reader)

                    mask = mask and 0xfffff7ff.toInt()
                }

                12 -> {
                    current = this.nullableStringAdapter.fromJson(reader)
                    mask = mask and 0xffffefff.toInt()
                }

                13 -> {
                    message = this.nullableStringAdapter.fromJson(reader)
                    // Clears bit 13, the last field; bits 14 and higher are never touched.
                    mask = mask and 0xffffdfff.toInt()
                }
            }
        }
        reader.endObject()
        // 0xffffc000 is -1 with only bits 0 through 13 cleared, meaning every field was present,
        // so the primary constructor can be called directly.
        if (mask == 0xffffc000.toInt()) {
            return CloudCatalogJobResponse(
                id = id,
                status = status,
                total = total!!,
                done = done!!,
                newItems = newItems!!,
                updatedItems = updatedItems!!,
                metadataOk = metadataOk!!,
                metadataFailed = metadataFailed!!,
                subtitlesDownloaded = subtitlesDownloaded!!,
                subtitlesSkipped = subtitlesSkipped!!,
                subtitlesNotFound = subtitlesNotFound!!,
                subtitlesFailed = subtitlesFailed!!,
                current = current,
                message = message
            )
        }
        // Reached when any field was absent. For example, a body with only id and total leaves the
        // mask at 0xfffffffa (bits 0 and 2 cleared), so the constructor below fills status, done
        // and the other missing fields with their declared defaults.
        var constructorRef = this.constructorRef
        if (constructorRef == null) {
            // Kotlin's synthetic constructor takes the fourteen properties, then an Int bitmask of
            // parameters to default, then a marker argument; this lookup runs only until a
            // constructor has been cached.
            constructorRef = CloudCatalogJobResponse::class.java.getDeclaredConstructor(String::class.java, String::class.java,
                    Int::class.javaPrimitiveType, Int::class.javaPrimitiveType,
                    Int::class.javaPrimitiveType, Int::class.javaPrimitiveType,
                    Int::class.javaPrimitiveType, Int::class.javaPrimitiveType,
                    Int::class.javaPrimitiveType, Int::class.javaPrimitiveType,
                    Int::class.javaPrimitiveType, Int::class.javaPrimitiveType, String::class.java,
                    String::class.java, Int::class.javaPrimitiveType,
                    Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
        }
        // The trailing null fills the marker slot; values passed for parameters whose mask bit is
        // set are replaced by the defaults.
        return constructorRef.newInstance(id, status, total, done, newItems, updatedItems,
                metadataOk, metadataFailed, subtitlesDownloaded, subtitlesSkipped, subtitlesNotFound,
                subtitlesFailed, current, message, mask, null)
    }

    /**
     * Passes every property to its adapter, including null strings and zero counters; whether a
     * null string's key appears in the output depends on the writer's null handling.
     */
    override fun toJson(writer: JsonWriter, value_: CloudCatalogJobResponse?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("id")
        this.nullableStringAdapter.toJson(writer, value_.id)
        writer.name("status")
        this.nullableStringAdapter.toJson(writer, value_.status)
        writer.name("total")
        this.intAdapter.toJson(writer, value_.total)
        writer.name("done")
        this.intAdapter.toJson(writer, value_.done)
        writer.name("newItems")
        this.intAdapter.toJson(writer, value_.newItems)
        writer.name("updatedItems")
        this.intAdapter.toJson(writer, value_.updatedItems)
        writer.name("metadataOk")
        this.intAdapter.toJson(writer, value_.metadataOk)
        writer.name("metadataFailed")
        this.intAdapter.toJson(writer, value_.metadataFailed)
        writer.name("subtitlesDownloaded")
        this.intAdapter.toJson(writer, value_.subtitlesDownloaded)
        writer.name("subtitlesSkipped")
        this.intAdapter.toJson(writer, value_.subtitlesSkipped)
        writer.name("subtitlesNotFound")
        this.intAdapter.toJson(writer, value_.subtitlesNotFound)
        writer.name("subtitlesFailed")
        this.intAdapter.toJson(writer, value_.subtitlesFailed)
        writer.name("current")
        this.nullableStringAdapter.toJson(writer, value_.current)
        writer.name("message")
        this.nullableStringAdapter.toJson(writer, value_.message)
        writer.endObject()
    }

}
