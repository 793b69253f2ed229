/*
 * Converts SubtitleAttributes to and from JSON objects keyed language, release, download_count and
 * files. Per-field delegate adapters come from the given Moshi at construction. fromJson reads
 * keys in any order, clearing one mask bit per key seen, then builds the object either directly or
 * through the defaults-aware constructor. toJson writes all four keys in a fixed order.
 */
package com.example.tviptv.network

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class SubtitleAttributesJsonAdapter(
    moshi: Moshi
) : JsonAdapter<SubtitleAttributes>() {
    /**
     * Key order fixes the indexes selectName returns: 0 language, 1 release, 2 download_count, 3
     * files.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("language", "release",
        "download_count", "files")

    private val nullableStringAdapter: JsonAdapter<String?> =
        moshi.adapter(String::class.java, emptySet(), "language")

    /**
     * Boxed Integer type, so a JSON null reads as null rather than failing.
     */
    private val nullableIntAdapter: JsonAdapter<Int?> =
        moshi.adapter(Int::class.javaObjectType, emptySet(), "download_count")

    private val listOfSubtitleFileAdapter: JsonAdapter<List<SubtitleFile>> =
        moshi.adapter(Types.newParameterizedType(List::class.java, SubtitleFile::class.java),
            emptySet(), "files")

    /**
     * Filled lazily the first time the defaults path runs; a race between threads at worst repeats
     * the lookup.
     */
    @Volatile
    private var constructorRef: Constructor<SubtitleAttributes>? = null

    override fun toString(): String = buildString(40) {
        append("GeneratedJsonAdapter(").append("SubtitleAttributes").append(')')
    }

    override fun fromJson(reader: JsonReader): SubtitleAttributes {
        var languageString: String? = null
        var releaseString: String? = null
        var downloadCountInt: Int? = null
        var filesList: List<SubtitleFile>? = null

        reader.beginObject()
        // Bits still set mark parameters that fall back to their default values.
        var mask0 = -1
        while (reader.hasNext()) {
            // Unlisted names give -1 without being consumed, hence skipName before skipValue; a
            // repeated key keeps its last value.
            when (reader.selectName(options)) {
                0 -> {
                    languageString = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xFFFFFFFE.toInt()
                }
                1 -> {
                    releaseString = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xFFFFFFFD.toInt()
                }
                2 -> {
                    downloadCountInt = nullableIntAdapter.fromJson(reader)
                    mask0 = mask0 and 0xFFFFFFFB.toInt()
                }
                3 -> {
                    // A JSON null for files throws, whereas a missing files key falls back to
                    // emptyList.
                    filesList = listOfSubtitleFileAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("files", "files", reader)
                    mask0 = mask0 and 0xFFFFFFF7.toInt()
                }
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()

        // Holds only when all four keys appeared; bit 3 clears only after a non-null list is
        // stored, so the cast below is sound.
        if (mask0 == 0xFFFFFFF0.toInt()) {
            return SubtitleAttributes(languageString, releaseString, downloadCountInt,
                filesList as List<SubtitleFile>)
        }

        // Example: {"language":"en","files":[]} leaves mask 0xFFFFFFF6, so release and
        // download_count take their null defaults; the mask fills the Int slot and null fills the
        // marker.
        val localConstructor: Constructor<SubtitleAttributes> = this.constructorRef
            ?: SubtitleAttributes::class.java.getDeclaredConstructor(String::class.java,
                String::class.java, Int::class.javaObjectType, List::class.java,
                Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER)
                .also { this.constructorRef = it }
        return localConstructor.newInstance(languageString, releaseString, downloadCountInt,
            filesList, mask0, null)
    }

    override fun toJson(writer: JsonWriter, value_: SubtitleAttributes?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("language")
        nullableStringAdapter.toJson(writer, value_.language)
        writer.name("release")
        nullableStringAdapter.toJson(writer, value_.release)
        writer.name("download_count")
        nullableIntAdapter.toJson(writer, value_.download_count)
        writer.name("files")
        listOfSubtitleFileAdapter.toJson(writer, value_.files)
        writer.endObject()
    }
}
