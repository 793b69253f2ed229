/*
 * Reads and writes CloudCatalogItemsResponse. Every property here has a default, so all five
 * fields are tracked in the presence mask. fromJson collects values into locals and skips unknown
 * names. If all five appeared, it calls the constructor directly; otherwise it passes the mask to
 * the cached defaults constructor so absent fields get their declared defaults. toJson writes all
 * five names in order with the same delegates.
 */
package com.example.tviptv.cloud

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class CloudCatalogItemsResponseJsonAdapter(
    moshi: Moshi
) : JsonAdapter<CloudCatalogItemsResponse>() {
    
    private val options: JsonReader.Options = JsonReader.Options.of(
        "ok", "count", "items", "error", "message"
    )

    /**
     * Delegates are resolved once from Moshi; the trailing name is the property reported if a
     * lookup fails.
     */
    private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.java, emptySet(), "ok")
    private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.java, emptySet(), "count")
    private val listOfCloudCatalogResolvedItemAdapter: JsonAdapter<List<CloudCatalogResolvedItem>> = 
        moshi.adapter(Types.newParameterizedType(List::class.java, CloudCatalogResolvedItem::class.java), emptySet(), "items")
    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java, emptySet(), "error")

    @Volatile
    private var constructorRef: Constructor<CloudCatalogItemsResponse>? = null

    override fun toString(): String = "GeneratedJsonAdapter(CloudCatalogItemsResponse)"

    override fun fromJson(reader: JsonReader): CloudCatalogItemsResponse {
        // The starting false and 0 are placeholders: when ok or count is absent their bit stays
        // set and the defaults constructor ignores the passed value, but it must still unbox into
        // a primitive parameter.
        var ok: Boolean? = false
        var count: Int? = 0
        var items: List<CloudCatalogResolvedItem>? = null
        var error: String? = null
        var message: String? = null
        
        reader.beginObject()
        // A cleared bit marks a defaulted property that was present in the JSON
        var mask = -1
        
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> { reader.skipName(); reader.skipValue() }
                // Every branch clears a bit because each property has a default; an explicit JSON
                // null for ok, count or items throws instead of taking that default.
                0 -> { ok = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("ok", "ok", reader); mask = mask and 0x00000001.inv() }
                1 -> { count = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("count", "count", reader); mask = mask and 0x00000002.inv() }
                2 -> { items = listOfCloudCatalogResolvedItemAdapter.fromJson(reader) ?: throw Util.unexpectedNull("items", "items", reader); mask = mask and 0x00000004.inv() }
                3 -> { error = nullableStringAdapter.fromJson(reader); mask = mask and 0x00000008.inv() }
                4 -> { message = nullableStringAdapter.fromJson(reader); mask = mask and 0x00000010.inv() }
            }
        }
        reader.endObject()

        // All properties were present, so the primary constructor can be used
        if (mask == -32) {
            return CloudCatalogItemsResponse(ok!!, count!!, items!!, error, message)
        }

        // Example: {"ok":true,"items":[]} leaves bits 1, 3 and 4 set, giving mask -6, so count
        // becomes 0 and error and message null through their declared defaults.
        val ctor = constructorRef ?: CloudCatalogItemsResponse::class.java.getDeclaredConstructor(
            Boolean::class.javaPrimitiveType, Int::class.javaPrimitiveType, List::class.java, String::class.java, String::class.java, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER
        ).also { constructorRef = it }
        
        // items is null here only when its bit is set, in which case the constructor substitutes
        // the empty-list default.
        return ctor.newInstance(ok, count, items, error, message, mask, null)
    }

    /**
     * Null error or message values are handed to the writer, whose serializeNulls setting decides
     * whether those names appear.
     */
    override fun toJson(writer: JsonWriter, value: CloudCatalogItemsResponse?) {
        if (value == null) throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        writer.beginObject()
        writer.name("ok"); booleanAdapter.toJson(writer, value.ok)
        writer.name("count"); intAdapter.toJson(writer, value.count)
        writer.name("items"); listOfCloudCatalogResolvedItemAdapter.toJson(writer, value.items)
        writer.name("error"); nullableStringAdapter.toJson(writer, value.error)
        writer.name("message"); nullableStringAdapter.toJson(writer, value.message)
        writer.endObject()
    }
}
