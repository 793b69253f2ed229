/*
 * Converts SubtitleItem to and from a JSON object with keys id and attributes. The nested
 * attributes object is read and written by whatever adapter the given Moshi supplies for
 * SubtitleAttributes. Unknown keys are skipped, and a two-bit mask records which keys appeared
 * before the item is built.
 */
package com.example.tviptv.network

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class SubtitleItemJsonAdapter(
    moshi: Moshi
) : JsonAdapter<SubtitleItem>() {
    private val options: JsonReader.Options = JsonReader.Options.of("id", "attributes")
    private val nullableStringAdapter: JsonAdapter<String?> =
        moshi.adapter(String::class.java, emptySet(), "id")
    private val nullableSubtitleAttributesAdapter: JsonAdapter<SubtitleAttributes?> =
        moshi.adapter(SubtitleAttributes::class.java, emptySet(), "attributes")
    @Volatile
    private var constructorRef: Constructor<SubtitleItem>? = null

    override fun toString(): String = buildString(34) {
        append("GeneratedJsonAdapter(").append("SubtitleItem").append(')')
    }

    override fun fromJson(reader: JsonReader): SubtitleItem {
        var id: String? = null
        var attrs: SubtitleAttributes? = null
        // Bits still set mark parameters that fall back to their default values.
        var mask0 = -1

        reader.beginObject()
        while (reader.hasNext()) {
            // Index 0 is id and 1 is attributes, following the order in options; -1 marks an
            // unlisted key.
            when (reader.selectName(options)) {
                0 -> {
                    id = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xFFFFFFFE.toInt()
                }
                1 -> {
                    attrs = nullableSubtitleAttributesAdapter.fromJson(reader)
                    mask0 = mask0 and 0xFFFFFFFD.toInt()
                }
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()

        // Both low bits cleared means both keys appeared; for example, an object with only "id"
        // leaves 0xFFFFFFFE, so attributes takes its null default through the constructor below.
        if (mask0 == 0xFFFFFFFC.toInt()) {
            return SubtitleItem(
                id = id,
                attributes = attrs
            )
        }

        // The constructor lookup happens once per adapter instance and is then reused from the
        // volatile constructorRef.
        val localConstructor: Constructor<SubtitleItem> = this.constructorRef
            ?: SubtitleItem::class.java.getDeclaredConstructor(String::class.java,
                SubtitleAttributes::class.java, Int::class.javaPrimitiveType,
                Util.DEFAULT_CONSTRUCTOR_MARKER)
                .also { this.constructorRef = it }
        return localConstructor.newInstance(id, attrs, mask0, null)
    }

    /**
     * Writes id then attributes; a null value_ throws unless the adapter is wrapped with
     * nullSafe().
     */
    override fun toJson(writer: JsonWriter, value_: SubtitleItem?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("id")
        nullableStringAdapter.toJson(writer, value_.id)
        writer.name("attributes")
        nullableSubtitleAttributesAdapter.toJson(writer, value_.attributes)
        writer.endObject()
    }
}
