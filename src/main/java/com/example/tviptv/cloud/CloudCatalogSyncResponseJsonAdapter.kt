/*
 * Reads and writes CloudCatalogSyncResponse objects as JSON, where all eleven keys are optional.
 * fromJson seeds each local with the same default the data class declares and clears one mask bit
 * per key it finds. It then calls the primary constructor when all eleven keys were present, or
 * otherwise hands the mask to a cached reflective constructor so the declared defaults fill the
 * gaps. Unknown keys are skipped, and JSON null is refused for the flag and the counters but
 * accepted for the three strings. toJson emits all eleven keys in declaration order.
 */
package com.example.tviptv.cloud

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

/**
 * Moshi adapter for [CloudCatalogSyncResponse]; absent fields take their default values.
 */
class CloudCatalogSyncResponseJsonAdapter(
    moshi: Moshi
) : JsonAdapter<CloudCatalogSyncResponse>() {

    /**
     * The position in this list is the selectName result, from ok as 0 to message as 10, and bit n
     * of the mask belongs to index n, so reordering here breaks both the when branches and the
     * mask.
     */
    private val options: JsonReader.Options = JsonReader.Options.of(
        "ok",
        "received",
        "accepted",
        "newItems",
        "updatedItems",
        "alreadyCached",
        "skipped",
        "jobId",
        "total",
        "error",
        "message"
    )

    private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(
        Boolean::class.javaPrimitiveType!!,
        emptySet(),
        "ok"
    )

    /**
     * A single Int adapter serves received, accepted, newItems, updatedItems, alreadyCached,
     * skipped and total.
     */
    private val intAdapter: JsonAdapter<Int> = moshi.adapter(
        Int::class.javaPrimitiveType!!,
        emptySet(),
        "received"
    )

    /**
     * Used for jobId, error and message, all declared nullable in the data class, so a null it
     * returns is stored rather than rejected.
     */
    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(
        String::class.java,
        emptySet(),
        "jobId"
    )

    /**
     * Default-argument constructor, looked up on first need and reused; volatile so a reference
     * stored by one thread is seen by others.
     */
    @Volatile
    private var constructorRef: Constructor<CloudCatalogSyncResponse>? = null

    override fun fromJson(reader: JsonReader): CloudCatalogSyncResponse {
        // A set bit marks a defaulted parameter that was not present in the JSON
        var mask = -1
        // ok and received are declared nullable only to hold the adapter result before its null
        // check; the fast path then asserts them non-null.
        var ok: Boolean? = false
        var received: Int? = 0
        var accepted = 0
        var newItems = 0
        var updatedItems = 0
        var alreadyCached = 0
        var skipped = 0
        var jobId: String? = null
        var total = 0
        var error: String? = null
        var message: String? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    // Skipping both name and value keeps the reader on the next key, so extra
                    // server fields are ignored.
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    ok = booleanAdapter.fromJson(reader)
                    if (ok == null) {
                        throw Util.unexpectedNull("ok", "ok", reader)
                    }
                    mask = mask and (1.inv())
                }
                1 -> {
                    received = intAdapter.fromJson(reader)
                    if (received == null) {
                        throw Util.unexpectedNull("received", "received", reader)
                    }
                    mask = mask and (2.inv())
                }
                2 -> {
                    // The elvis form checks for null just as the if blocks above do: an explicit
                    // JSON null for a counter throws instead of falling back to 0.
                    accepted = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                        "accepted",
                        "accepted",
                        reader
                    )
                    mask = mask and (4.inv())
                }
                3 -> {
                    newItems = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                        "newItems",
                        "newItems",
                        reader
                    )
                    mask = mask and (8.inv())
                }
                4 -> {
                    updatedItems = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                        "updatedItems",
                        "updatedItems",
                        reader
                    )
                    mask = mask and (16.inv())
                }
                5 -> {
                    alreadyCached = intAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("alreadyCached", "alreadyCached", reader)
                    mask = mask and (32.inv())
                }
                6 -> {
                    skipped = intAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("skipped", "skipped", reader)
                    mask = mask and (64.inv())
                }
                7 -> {
                    // No null check here: an explicit null is kept, and the bit is still cleared,
                    // so the key counts as present.
                    jobId = nullableStringAdapter.fromJson(reader)
                    mask = mask and (128.inv())
                }
                8 -> {
                    total = intAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("total", "total", reader)
                    mask = mask and (256.inv())
                }
                9 -> {
                    error = nullableStringAdapter.fromJson(reader)
                    mask = mask and (512.inv())
                }
                10 -> {
                    message = nullableStringAdapter.fromJson(reader)
                    mask = mask and (1024.inv())
                }
            }
        }
        reader.endObject()
        // -1 with bits 0 through 10 cleared is -1 - 2047 = -2048, so this branch needs every key;
        // a body of {"ok":true,"received":3} leaves the mask at -4, so the reflective path runs
        // and the other nine fields become 0 or null.
        if (mask == -2048) { // 0xFFFFF800 as signed
            return CloudCatalogSyncResponse(
                ok = ok!!,
                received = received!!,
                accepted = accepted,
                newItems = newItems,
                updatedItems = updatedItems,
                alreadyCached = alreadyCached,
                skipped = skipped,
                jobId = jobId,
                total = total,
                error = error,
                message = message
            )
        }
        var localConstructor = constructorRef
        if (localConstructor == null) {
            // The parameter list mirrors the eleven properties in order, followed by the Int mask
            // and the default-constructor marker, as in the synthetic constructor Kotlin generates
            // for defaulted parameters.
            localConstructor = CloudCatalogSyncResponse::class.java.getDeclaredConstructor(
                Boolean::class.javaPrimitiveType, // ok
                Int::class.javaPrimitiveType,     // received
                Int::class.javaPrimitiveType,     // accepted
                Int::class.javaPrimitiveType,     // newItems
                Int::class.javaPrimitiveType,     // updatedItems
                Int::class.javaPrimitiveType,     // alreadyCached
                Int::class.javaPrimitiveType,     // skipped
                String::class.java,               // jobId
                Int::class.javaPrimitiveType,     // total
                String::class.java,               // error
                String::class.java,               // message
                Int::class.javaPrimitiveType,
                Util.DEFAULT_CONSTRUCTOR_MARKER
            )
            constructorRef = localConstructor
        }
        // The trailing null fills the marker parameter; the mask decides which of the passed
        // values are replaced by defaults.
        return localConstructor.newInstance(
            ok, received, accepted, newItems, updatedItems, alreadyCached, skipped, jobId, total, error, message, mask, null
        )
    }

    override fun toJson(writer: JsonWriter, value_: CloudCatalogSyncResponse?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        // Every property is passed to its adapter in the same order as the options table, whatever
        // its value.
        writer.beginObject()
        writer.name("ok")
        booleanAdapter.toJson(writer, value_.ok)
        writer.name("received")
        intAdapter.toJson(writer, value_.received)
        writer.name("accepted")
        intAdapter.toJson(writer, value_.accepted)
        writer.name("newItems")
        intAdapter.toJson(writer, value_.newItems)
        writer.name("updatedItems")
        intAdapter.toJson(writer, value_.updatedItems)
        writer.name("alreadyCached")
        intAdapter.toJson(writer, value_.alreadyCached)
        writer.name("skipped")
        intAdapter.toJson(writer, value_.skipped)
        writer.name("jobId")
        nullableStringAdapter.toJson(writer, value_.jobId)
        writer.name("total")
        intAdapter.toJson(writer, value_.total)
        writer.name("error")
        nullableStringAdapter.toJson(writer, value_.error)
        writer.name("message")
        nullableStringAdapter.toJson(writer, value_.message)
        writer.endObject()
    }

    override fun toString(): String {
        // Capacity 46 is the exact length of GeneratedJsonAdapter(CloudCatalogSyncResponse).
        return buildString(46) {
            append("GeneratedJsonAdapter(").append("CloudCatalogSyncResponse").append(')')
        }
    }
}
