/*
 * Converts CloudCatalogIndexCategory values to and from JSON objects with the string keys
 * categoryId, id, name and categoryName, using one shared nullable String adapter for all four.
 * fromJson builds a bit mask of which keys appeared. It then picks either the plain constructor or
 * a cached reflective defaults constructor. toJson writes all four keys in a fixed order.
 */
package com.example.tviptv.cloud

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor
import kotlin.collections.emptySet

@Suppress(
    "DEPRECATION",
    "ArrayInDataClass",
    "CascadeIf",
    "RedundantVisibilityModifier",
    "RedundantUnitReturnType",
    "SpellCheckingInspection",
    "LocalVariableName",
    "RedundantSemicolon",
    "LocalVariableName"
)
public class CloudCatalogIndexCategoryJsonAdapter(
    moshi: Moshi
) : JsonAdapter<CloudCatalogIndexCategory>() {
    /**
     * The key order fixes the indices selectName returns (0 categoryId, 1 id, 2 name, 3
     * categoryName), and the when branches in fromJson rely on that order.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("categoryId", "id", "name",
            "categoryName")

    private val nullableStringAdapter: JsonAdapter<String?> =
            moshi.adapter(String::class.java, emptySet(), "categoryId")

    @Volatile
    private var constructorRef: Constructor<CloudCatalogIndexCategory>? = null

    override fun toString(): String = buildString(47) {
            append("GeneratedJsonAdapter(").append("CloudCatalogIndexCategory").append(')') }

    override fun fromJson(reader: JsonReader): CloudCatalogIndexCategory {
        var categoryId: String? = null
        var id: String? = null
        var name: String? = null
        var categoryName: String? = null
        // Starts with every bit set, and each key read clears its own bit. For example, an object
        // with only id and name leaves mask at 0xfffffff9, so bits 0 and 3 stay set for categoryId
        // and categoryName.
        var mask = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    // categoryId
                    categoryId = nullableStringAdapter.fromJson(reader)
                    // A key that is present with a JSON null still clears its bit, so that
                    // property keeps the null instead of its default.
                    mask = mask and (0xfffffffe).toInt()
                }
                1 -> {
                    // id
                    id = nullableStringAdapter.fromJson(reader)
                    mask = mask and (0xfffffffd).toInt()
                }
                2 -> {
                    // name
                    name = nullableStringAdapter.fromJson(reader)
                        mask = mask and (0xfffffffb).toInt()
                }
                3 -> {
                    // categoryName
                    categoryName = nullableStringAdapter.fromJson(reader)
                        mask = mask and (0xfffffff7).toInt()
                }
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // This matches only when all four low bits are cleared, meaning every key appeared at
        // least once.
        if (mask == (0xfffffff0).toInt()) {
            // All parameters with defaults are set, invoke the constructor directly
            @Suppress("UNCHECKED_CAST")
            return CloudCatalogIndexCategory(
                categoryId = categoryId,
                id = id,
                name = name,
                categoryName = categoryName
            )
        } else {
            // Reflectively invoke the synthetic defaults constructor so missing fields get their
            // default values
            val localConstructor: Constructor<CloudCatalogIndexCategory> =
                this.constructorRef ?:
                    CloudCatalogIndexCategory::class.java.getDeclaredConstructor(
                    String::class.java, String::class.java, String::class.java, String::class.java,
                        Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
                            this.constructorRef = it }
            // The mask is passed unchanged so the defaults constructor can tell which arguments to
            // replace, and the trailing null fills the marker parameter.
            return localConstructor.newInstance(categoryId, id, name, categoryName, mask, null)
        }
    }

    override fun toJson(writer: JsonWriter, value: CloudCatalogIndexCategory?) {
        // Null values are rejected here, and callers that must write null need the nullSafe
        // wrapper.
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        // All four keys are written every time, in the same order as options, whatever their
        // values.
        writer.beginObject()
        writer.name("categoryId")
        nullableStringAdapter.toJson(writer, value.categoryId)
        writer.name("id")
        nullableStringAdapter.toJson(writer, value.id)
        writer.name("name")
        nullableStringAdapter.toJson(writer, value.name)
        writer.name("categoryName")
        nullableStringAdapter.toJson(writer, value.categoryName)
        writer.endObject()
    }
}
