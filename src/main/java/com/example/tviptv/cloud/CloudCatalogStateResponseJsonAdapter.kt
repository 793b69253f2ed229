/*
 * Converts CloudCatalogStateResponse to and from JSON through Moshi. fromJson matches each key
 * against a fixed options table and reads its value with one of four shared type adapters. For
 * each field it sees, it clears that field's bit in a mask. If every field arrived, it calls the
 * normal constructor. Otherwise it hands the mask to the synthetic defaults constructor, found
 * once by reflection and cached, so the data class defaults fill the gaps. toJson writes all
 * eleven fields in the same order as the options table.
 */
package com.example.tviptv.cloud

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class CloudCatalogStateResponseJsonAdapter(
    moshi: Moshi
) : JsonAdapter<CloudCatalogStateResponse>() {
    /**
     * The position of each name here is the index that selectName returns. It must stay in step
     * with the when branches and with the bit each branch clears.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("ok",
        "profileId", "mediaType", "catalogHash", "itemCount", "added", "updated", "removed",
        "lastSyncAt", "error", "message")

    private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.javaPrimitiveType,
        emptySet(), "ok")

    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
        emptySet(), "profileId")

    /**
     * One adapter serves itemCount, added, updated and removed alike. The field name given is just
     * the first of them.
     */
    private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.javaPrimitiveType,
        emptySet(), "itemCount")

    private val longAdapter: JsonAdapter<Long> = moshi.adapter(Long::class.javaPrimitiveType,
        emptySet(), "lastSyncAt")

    /**
     * Volatile, so a constructor cached by one thread is seen by others. Two threads racing may
     * each look it up, which only repeats the reflection.
     */
    @Volatile
    private var constructorRef: Constructor<CloudCatalogStateResponse>? = null

    override fun fromJson(reader: JsonReader): CloudCatalogStateResponse {
        // Starts with all bits set. Bit i is cleared once field i is read, so a bit still set
        // means "use the constructor default".
        var mask0 = -1
        // These starting values are only placeholders. A missing field gets its value from the
        // defaults constructor, not from here.
        var ok: Boolean = false
        var profileId: String? = null
        var mediaType: String? = null
        var catalogHash: String? = null
        var itemCount: Int = 0
        var added: Int = 0
        var updated: Int = 0
        var removed: Int = 0
        var lastSyncAt: Long = 0L
        var error: String? = null
        var message: String? = null
        reader.beginObject()
        while (reader.hasNext()) {
            // Returns the matching index in options, or -1 for a key not in the table.
            when (reader.selectName(options)) {
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    // An explicit JSON null for this non-null field throws rather than falling
                    // back to the default.
                    ok = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("ok", "ok",
                        reader)
                    // 0xfffffffe is every bit but bit 0, so this clears bit 0, which belongs to
                    // ok.
                    mask0 = mask0 and 0xfffffffe.toInt()
                }
                1 -> {
                    // An explicit null still counts as present: the bit is cleared and null is
                    // stored.
                    profileId = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffffffd.toInt()
                }
                2 -> {
                    mediaType = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffffffb.toInt()
                }
                3 -> {
                    catalogHash = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffffff7.toInt()
                }
                4 -> {
                    itemCount = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("itemCount",
                        "itemCount", reader)
                    mask0 = mask0 and 0xffffffef.toInt()
                }
                5 -> {
                    added = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("added",
                        "added", reader)
                    mask0 = mask0 and 0xffffffdf.toInt()
                }
                6 -> {
                    updated = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("updated",
                        "updated", reader)
                    mask0 = mask0 and 0xffffffbf.toInt()
                }
                7 -> {
                    removed = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("removed",
                        "removed", reader)
                    mask0 = mask0 and 0xffffff7f.toInt()
                }
                8 -> {
                    lastSyncAt = longAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                        "lastSyncAt", "lastSyncAt", reader)
                    mask0 = mask0 and 0xfffffeff.toInt()
                }
                9 -> {
                    error = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffffdff.toInt()
                }
                10 -> {
                    message = nullableStringAdapter.fromJson(reader)
                    // The last field clears bit 10. Index n always clears bit n.
                    mask0 = mask0 and 0xfffffbff.toInt()
                }
            }
        }
        reader.endObject()
        // 0xfffff800 has bits 0 through 10 clear and the upper bits set, which no branch touches.
        // Equality means all eleven fields were present.
        return if (mask0 == 0xfffff800.toInt()) {
            @Suppress("UNCHECKED_CAST")
            CloudCatalogStateResponse(
                ok = ok,
                profileId = profileId,
                mediaType = mediaType,
                catalogHash = catalogHash,
                itemCount = itemCount,
                added = added,
                updated = updated,
                removed = removed,
                lastSyncAt = lastSyncAt,
                error = error,
                message = message
            )
        } else {
            // The defaults constructor takes the eleven fields, then the int mask, then the
            // marker. For example, JSON with only ok and itemCount leaves the mask at 0xffffffee:
            // bits 0 and 4 are cleared, and every other field takes its default.
            val localConstructor: Constructor<CloudCatalogStateResponse> =
                this.constructorRef ?: CloudCatalogStateResponse::class.java.getDeclaredConstructor(Boolean::class.javaPrimitiveType,
                    String::class.java, String::class.java, String::class.java,
                    Int::class.javaPrimitiveType, Int::class.javaPrimitiveType,
                    Int::class.javaPrimitiveType, Int::class.javaPrimitiveType,
                    Long::class.javaPrimitiveType, String::class.java, String::class.java,
                    Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
                    this.constructorRef = it
                }
            // Values passed for slots whose bit is still set are ignored in favour of the
            // defaults. The marker argument is null.
            localConstructor.newInstance(
                ok,
                profileId,
                mediaType,
                catalogHash,
                itemCount,
                added,
                updated,
                removed,
                lastSyncAt,
                error,
                message,
                mask0,
                null
            )
        }
    }

    override fun toJson(writer: JsonWriter, value: CloudCatalogStateResponse?) {
        // This adapter never accepts a null value. Callers must wrap it with nullSafe() to write
        // null.
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        // Every key is written whether or not its value equals the default.
        writer.beginObject()
        writer.name("ok")
        booleanAdapter.toJson(writer, value.ok)
        writer.name("profileId")
        nullableStringAdapter.toJson(writer, value.profileId)
        writer.name("mediaType")
        nullableStringAdapter.toJson(writer, value.mediaType)
        writer.name("catalogHash")
        nullableStringAdapter.toJson(writer, value.catalogHash)
        writer.name("itemCount")
        intAdapter.toJson(writer, value.itemCount)
        writer.name("added")
        intAdapter.toJson(writer, value.added)
        writer.name("updated")
        intAdapter.toJson(writer, value.updated)
        writer.name("removed")
        intAdapter.toJson(writer, value.removed)
        writer.name("lastSyncAt")
        longAdapter.toJson(writer, value.lastSyncAt)
        writer.name("error")
        nullableStringAdapter.toJson(writer, value.error)
        writer.name("message")
        nullableStringAdapter.toJson(writer, value.message)
        writer.endObject()
    }

    /**
     * 47 is only the builder's starting capacity.
     */
    override fun toString(): String = buildString(47) {
        append("GeneratedJsonAdapter(").append("CloudCatalogStateResponse").append(')')
    }
}
