/*
 * Converts CloudCatalogIndexResponse to and from JSON objects with Moshi, handing each field's
 * value to a per-type adapter obtained once in the constructor. Reading walks the object's names
 * and records in a bit mask which of the nine known fields appeared. It then calls the primary
 * constructor directly, or calls a reflective defaults constructor that takes the mask when any
 * field was absent. Writing emits all nine fields in a fixed order.
 */
package com.example.tviptv.cloud

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.io.IOException
import java.lang.reflect.Constructor

class CloudCatalogIndexResponseJsonAdapter(moshi: Moshi) : JsonAdapter<CloudCatalogIndexResponse>() {

    /**
     * Defaults constructor looked up by reflection on the first read that lacks a field, then
     * reused; volatile so other threads see the cached reference.
     */
    @Volatile
    private var constructorRef: Constructor<CloudCatalogIndexResponse>? = null

    /**
     * Index order here matches the when branches in fromJson: selectName gives 0 for ok through 8
     * for message, or -1 for any other name.
     */
    private val options: JsonReader.Options =
        JsonReader.Options.of("ok", "mediaType", "profileId", "generatedAt", "catalogHash", "categories", "items", "error", "message")

    private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.javaPrimitiveType, emptySet(), "ok")
    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java, emptySet(), "mediaType")
    private val longAdapter: JsonAdapter<Long> = moshi.adapter(Long::class.javaPrimitiveType, emptySet(), "generatedAt")
    private val listOfCloudCatalogIndexCategoryAdapter: JsonAdapter<List<CloudCatalogIndexCategory>> =
        moshi.adapter(Types.newParameterizedType(List::class.java, CloudCatalogIndexCategory::class.java), emptySet(), "categories")
    private val listOfCloudCatalogIndexItemAdapter: JsonAdapter<List<CloudCatalogIndexItem>> =
        moshi.adapter(Types.newParameterizedType(List::class.java, CloudCatalogIndexItem::class.java), emptySet(), "items")

    override fun toString(): String = "GeneratedJsonAdapter(CloudCatalogIndexResponse)"

    @Throws(IOException::class)
    override fun fromJson(reader: JsonReader): CloudCatalogIndexResponse {
        // Placeholders for the non-null fields; when a field is absent its mask bit tells the
        // constructor to use the declared default instead.
        var ok: Boolean? = false
        var mediaType: String? = null
        var profileId: String? = null
        var generatedAt: Long? = 0L
        var catalogHash: String? = null
        var categories: List<CloudCatalogIndexCategory>? = null
        var items: List<CloudCatalogIndexItem>? = null
        var error: String? = null
        var message: String? = null

        // Starts with every bit set; each field read clears its own bit (ok is bit 0, message bit
        // 8), so a set bit among the low nine marks a field missing from the JSON.
        var mask = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> { reader.skipName(); reader.skipValue() }
                // An explicit JSON null for a non-null field throws rather than falling back to
                // the default.
                0 -> { ok = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("ok", "ok", reader); mask = mask and 0x00000001.inv() }
                1 -> { mediaType = nullableStringAdapter.fromJson(reader); mask = mask and 0x00000002.inv() }
                2 -> { profileId = nullableStringAdapter.fromJson(reader); mask = mask and 0x00000004.inv() }
                3 -> { generatedAt = longAdapter.fromJson(reader) ?: throw Util.unexpectedNull("generatedAt", "generatedAt", reader); mask = mask and 0x00000008.inv() }
                4 -> { catalogHash = nullableStringAdapter.fromJson(reader); mask = mask and 0x00000010.inv() }
                5 -> { categories = listOfCloudCatalogIndexCategoryAdapter.fromJson(reader) ?: throw Util.unexpectedNull("categories", "categories", reader); mask = mask and 0x00000020.inv() }
                6 -> { items = listOfCloudCatalogIndexItemAdapter.fromJson(reader) ?: throw Util.unexpectedNull("items", "items", reader); mask = mask and 0x00000040.inv() }
                7 -> { error = nullableStringAdapter.fromJson(reader); mask = mask and 0x00000080.inv() }
                8 -> { message = nullableStringAdapter.fromJson(reader); mask = mask and 0x00000100.inv() }
            }
        }
        reader.endObject()

        // All nine bits cleared gives -1 with 0x1FF removed, which is -0x200. If only items is
        // missing, bit 6 stays set, mask is -0x1C0, and the reflective path runs.
        if (mask == -0x200) {
            val okValue = ok!!
            val generatedAtValue = generatedAt!!
            // These non-null assertions hold because every one of these fields was read through a
            // branch that throws on null.
            return CloudCatalogIndexResponse(okValue, mediaType, profileId, generatedAtValue, catalogHash, categories!!, items!!, error, message)
        }

        // Parameter types of the Kotlin defaults constructor: the nine fields, the int mask, then
        // the marker type.
        val localConstructor = constructorRef ?: CloudCatalogIndexResponse::class.java.getDeclaredConstructor(
            Boolean::class.javaPrimitiveType,
            String::class.java,
            String::class.java,
            Long::class.javaPrimitiveType,
            String::class.java,
            List::class.java,
            List::class.java,
            String::class.java,
            String::class.java,
            Int::class.javaPrimitiveType,
            Util.DEFAULT_CONSTRUCTOR_MARKER,
        ).also { constructorRef = it }

        // The trailing null fills the marker parameter; absent fields are passed as placeholders
        // and replaced according to the mask.
        return localConstructor.newInstance(
            ok,
            mediaType,
            profileId,
            generatedAt,
            catalogHash,
            categories,
            items,
            error,
            message,
            mask,
            null,
        )
    }

    @Throws(IOException::class)
    override fun toJson(writer: JsonWriter, value_: CloudCatalogIndexResponse?) {
        if (value_ == null) throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        writer.beginObject()
        // Every field is written on each call, including nullable ones whose value is null.
        writer.name("ok"); booleanAdapter.toJson(writer, value_.ok)
        writer.name("mediaType"); nullableStringAdapter.toJson(writer, value_.mediaType)
        writer.name("profileId"); nullableStringAdapter.toJson(writer, value_.profileId)
        writer.name("generatedAt"); longAdapter.toJson(writer, value_.generatedAt)
        writer.name("catalogHash"); nullableStringAdapter.toJson(writer, value_.catalogHash)
        writer.name("categories"); listOfCloudCatalogIndexCategoryAdapter.toJson(writer, value_.categories)
        writer.name("items"); listOfCloudCatalogIndexItemAdapter.toJson(writer, value_.items)
        writer.name("error"); nullableStringAdapter.toJson(writer, value_.error)
        writer.name("message"); nullableStringAdapter.toJson(writer, value_.message)
        writer.endObject()
    }
}
