/*
 * Converts SubtitleFile to and from a JSON object with the single key file_id. fromJson reads the
 * value through a boxed Long adapter, skips any other key and records in a one-bit mask whether
 * file_id appeared; toJson writes it back.
 */
package com.example.tviptv.network

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class SubtitleFileJsonAdapter(
    moshi: Moshi
) : JsonAdapter<SubtitleFile>() {
    private val options: JsonReader.Options = JsonReader.Options.of("file_id")

    /**
     * Boxed Long type, so a JSON null reads as null rather than failing.
     */
    private val nullableLongAdapter: JsonAdapter<Long?> =
        moshi.adapter(Long::class.javaObjectType, emptySet(), "file_id")

    @Volatile
    private var constructorRef: Constructor<SubtitleFile>? = null

    override fun toString(): String = buildString(34) {
        append("GeneratedJsonAdapter(").append("SubtitleFile").append(')')
    }

    override fun fromJson(reader: JsonReader): SubtitleFile {
        // Bits still set mark parameters that fall back to their default values.
        var mask0 = -1
        var fileId: Long? = null

        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    fileId = nullableLongAdapter.fromJson(reader)
                    mask0 = mask0 and 0xFFFFFFFE.toInt()
                }
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()

        // True only when file_id was present; {} leaves mask at -1 and goes through the defaults
        // constructor, which also yields a null file_id.
        if (mask0 == 0xFFFFFFFE.toInt()) {
            return SubtitleFile(fileId)
        }

        // Looked up once and cached in constructorRef; the Int slot carries the mask.
        val localConstructor: Constructor<SubtitleFile> = this.constructorRef
            ?: SubtitleFile::class.java.getDeclaredConstructor(Long::class.javaObjectType,
                Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER)
                .also { this.constructorRef = it }
        return localConstructor.newInstance(fileId, mask0, null)
    }

    /**
     * A null value_ throws, so nullable use needs nullSafe().
     */
    override fun toJson(writer: JsonWriter, value_: SubtitleFile?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("file_id")
        nullableLongAdapter.toJson(writer, value_.file_id)
        writer.endObject()
    }
}
