/*
 * Converts CloudCatalogIndexItem objects to and from JSON objects with twenty-four nullable
 * fields, using Moshi's streaming reader and writer. Reading matches each key against a fixed name
 * table, decodes its value with one of four shared value adapters, and clears that key's bit in a
 * mask. Unknown keys are skipped. When every key appeared, the item is built directly; otherwise a
 * cached reflective constructor receives the mask, so the class's own defaults fill the absent
 * properties. Writing emits every property name in the same table order.
 */
package com.example.tviptv.cloud

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

/**
 * Moshi is used only here, to look up the four value adapters once per adapter instance.
 */
class CloudCatalogIndexItemJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<CloudCatalogIndexItem>() {

    /**
     * The position of each name is the index selectName returns, the branch taken in fromJson, and
     * the bit cleared in the mask. Reordering or inserting names shifts all three, so the when
     * branches and hex constants must change with it.
     */
    private val options: JsonReader.Options = JsonReader.Options.of(
        "type", "streamKey", "providerStreamId", "streamId", "seriesId", "categoryId",
        "title", "name", "providerTitle", "cleanTitle", "poster", "posterUrl",
        "providerPoster", "cover", "tmdbId", "imdbId", "year", "overview",
        "rating", "backdrop", "addedAt", "added", "containerExt", "containerExtension",
    )

    /**
     * Decodes every String-typed property; a JSON null yields null rather than an error.
     */
    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java, emptySet(), "type")
    /**
     * Boxed Long type, so the adapter accepts JSON null; it serves streamId, seriesId, tmdbId and
     * addedAt.
     */
    private val nullableLongAdapter: JsonAdapter<Long?> = moshi.adapter(Long::class.javaObjectType, emptySet(), "streamId")
    /**
     * Used only for year.
     */
    private val nullableIntAdapter: JsonAdapter<Int?> = moshi.adapter(Int::class.javaObjectType, emptySet(), "year")
    /**
     * Used only for rating.
     */
    private val nullableDoubleAdapter: JsonAdapter<Double?> = moshi.adapter(Double::class.javaObjectType, emptySet(), "rating")

    /**
     * Holds the defaults-aware constructor after its first lookup, so later partial objects skip
     * the reflective search. Volatile makes a value stored by one thread visible to others.
     */
    @Volatile
    private var constructorRef: Constructor<CloudCatalogIndexItem>? = null

    /**
     * Expects the reader to be positioned at a JSON object; a JSON null or another token makes
     * beginObject throw instead of returning null.
     */
    override fun fromJson(reader: JsonReader): CloudCatalogIndexItem? {
        reader.beginObject()
        var type: String? = null
        var streamKey: String? = null
        var providerStreamId: String? = null
        var streamId: Long? = null
        var seriesId: Long? = null
        var categoryId: String? = null
        var title: String? = null
        var name: String? = null
        var providerTitle: String? = null
        var cleanTitle: String? = null
        var poster: String? = null
        var posterUrl: String? = null
        var providerPoster: String? = null
        var cover: String? = null
        var tmdbId: Long? = null
        var imdbId: String? = null
        var year: Int? = null
        var overview: String? = null
        var rating: Double? = null
        var backdrop: String? = null
        var addedAt: Long? = null
        var added: String? = null
        var containerExt: String? = null
        var containerExtension: String? = null
        // Each set bit marks a property that was absent, so its default value applies.
        var mask = -1
        // A key that appears twice overwrites the earlier value, and its bit stays cleared. An
        // explicit JSON null still counts as present, so it replaces the default with null.
        while (reader.hasNext()) {
            // Each branch clears bit n for option n; for example, index 6 ("title") ANDs with
            // 0xffffffbf, which clears only bit 6.
            when (reader.selectName(options)) {
                0 -> { type = nullableStringAdapter.fromJson(reader); mask = mask and 0xfffffffe.toInt() }
                1 -> { streamKey = nullableStringAdapter.fromJson(reader); mask = mask and 0xfffffffd.toInt() }
                2 -> { providerStreamId = nullableStringAdapter.fromJson(reader); mask = mask and 0xfffffffb.toInt() }
                3 -> { streamId = nullableLongAdapter.fromJson(reader); mask = mask and 0xfffffff7.toInt() }
                4 -> { seriesId = nullableLongAdapter.fromJson(reader); mask = mask and 0xffffffef.toInt() }
                5 -> { categoryId = nullableStringAdapter.fromJson(reader); mask = mask and 0xffffffdf.toInt() }
                6 -> { title = nullableStringAdapter.fromJson(reader); mask = mask and 0xffffffbf.toInt() }
                7 -> { name = nullableStringAdapter.fromJson(reader); mask = mask and 0xffffff7f.toInt() }
                8 -> { providerTitle = nullableStringAdapter.fromJson(reader); mask = mask and 0xfffffeff.toInt() }
                9 -> { cleanTitle = nullableStringAdapter.fromJson(reader); mask = mask and 0xfffffdff.toInt() }
                10 -> { poster = nullableStringAdapter.fromJson(reader); mask = mask and 0xfffffbff.toInt() }
                11 -> { posterUrl = nullableStringAdapter.fromJson(reader); mask = mask and 0xfffff7ff.toInt() }
                12 -> { providerPoster = nullableStringAdapter.fromJson(reader); mask = mask and 0xffffefff.toInt() }
                13 -> { cover = nullableStringAdapter.fromJson(reader); mask = mask and 0xffffdfff.toInt() }
                14 -> { tmdbId = nullableLongAdapter.fromJson(reader); mask = mask and 0xffffbfff.toInt() }
                15 -> { imdbId = nullableStringAdapter.fromJson(reader); mask = mask and 0xffff7fff.toInt() }
                16 -> { year = nullableIntAdapter.fromJson(reader); mask = mask and 0xfffeffff.toInt() }
                17 -> { overview = nullableStringAdapter.fromJson(reader); mask = mask and 0xfffdffff.toInt() }
                18 -> { rating = nullableDoubleAdapter.fromJson(reader); mask = mask and 0xfffbffff.toInt() }
                19 -> { backdrop = nullableStringAdapter.fromJson(reader); mask = mask and 0xfff7ffff.toInt() }
                20 -> { addedAt = nullableLongAdapter.fromJson(reader); mask = mask and 0xffefffff.toInt() }
                21 -> { added = nullableStringAdapter.fromJson(reader); mask = mask and 0xffdfffff.toInt() }
                22 -> { containerExt = nullableStringAdapter.fromJson(reader); mask = mask and 0xffbfffff.toInt() }
                23 -> { containerExtension = nullableStringAdapter.fromJson(reader); mask = mask and 0xff7fffff.toInt() }
                -1 -> {
                    // selectName returns -1 for names outside the table. The name and its whole
                    // value, including nested objects or arrays, are consumed so that the loop
                    // stays aligned on the next key.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // Bits 24 to 31 are never cleared, so 0xff000000 means all 24 keys were seen. If only
        // "title" was missing, the mask would be 0xff000040, and the reflective path below would
        // run.
        if (mask == 0xff000000.toInt()) {
            // This path needs no defaults and no reflection, because every property has a decoded
            // value.
            return CloudCatalogIndexItem(
                type = type,
                streamKey = streamKey,
                providerStreamId = providerStreamId,
                streamId = streamId,
                seriesId = seriesId,
                categoryId = categoryId,
                title = title,
                name = name,
                providerTitle = providerTitle,
                cleanTitle = cleanTitle,
                poster = poster,
                posterUrl = posterUrl,
                providerPoster = providerPoster,
                cover = cover,
                tmdbId = tmdbId,
                imdbId = imdbId,
                year = year,
                overview = overview,
                rating = rating,
                backdrop = backdrop,
                addedAt = addedAt,
                added = added,
                containerExt = containerExt,
                containerExtension = containerExtension,
            )
        }
        // Looks up the synthetic constructor Kotlin emits for default arguments: the 24 property
        // types in order, then an Int bitmask, then the default-constructor marker. The parameter
        // list must match the property order of CloudCatalogIndexItem exactly, or the lookup fails
        // at runtime.
        val ctor = constructorRef ?: CloudCatalogIndexItem::class.java.getDeclaredConstructor(
            String::class.java,
            String::class.java,
            String::class.java,
            Long::class.javaObjectType,
            Long::class.javaObjectType,
            String::class.java,
            String::class.java,
            String::class.java,
            String::class.java,
            String::class.java,
            String::class.java,
            String::class.java,
            String::class.java,
            String::class.java,
            Long::class.javaObjectType,
            String::class.java,
            Int::class.javaObjectType,
            String::class.java,
            Double::class.javaObjectType,
            String::class.java,
            Long::class.javaObjectType,
            String::class.java,
            String::class.java,
            String::class.java,
            Int::class.javaPrimitiveType,
            Util.DEFAULT_CONSTRUCTOR_MARKER,
        ).also { constructorRef = it }
        // Passing the mask makes the constructor ignore the arguments whose bits are set and use
        // the declared defaults instead. The trailing null fills the marker parameter.
        return ctor.newInstance(
            type,
            streamKey,
            providerStreamId,
            streamId,
            seriesId,
            categoryId,
            title,
            name,
            providerTitle,
            cleanTitle,
            poster,
            posterUrl,
            providerPoster,
            cover,
            tmdbId,
            imdbId,
            year,
            overview,
            rating,
            backdrop,
            addedAt,
            added,
            containerExt,
            containerExtension,
            mask,
            null,
        )
    }

    /**
     * Always writes all 24 names in option order. Moshi's JsonWriter omits the null-valued pairs
     * unless serializeNulls is enabled on the writer.
     */
    override fun toJson(writer: JsonWriter, value_: CloudCatalogIndexItem?) {
        // A null item cannot be written as a JSON object here, so callers must use the nullSafe
        // wrapper if items may be null.
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("type"); nullableStringAdapter.toJson(writer, value_.type)
        writer.name("streamKey"); nullableStringAdapter.toJson(writer, value_.streamKey)
        writer.name("providerStreamId"); nullableStringAdapter.toJson(writer, value_.providerStreamId)
        writer.name("streamId"); nullableLongAdapter.toJson(writer, value_.streamId)
        writer.name("seriesId"); nullableLongAdapter.toJson(writer, value_.seriesId)
        writer.name("categoryId"); nullableStringAdapter.toJson(writer, value_.categoryId)
        writer.name("title"); nullableStringAdapter.toJson(writer, value_.title)
        writer.name("name"); nullableStringAdapter.toJson(writer, value_.name)
        writer.name("providerTitle"); nullableStringAdapter.toJson(writer, value_.providerTitle)
        writer.name("cleanTitle"); nullableStringAdapter.toJson(writer, value_.cleanTitle)
        writer.name("poster"); nullableStringAdapter.toJson(writer, value_.poster)
        writer.name("posterUrl"); nullableStringAdapter.toJson(writer, value_.posterUrl)
        writer.name("providerPoster"); nullableStringAdapter.toJson(writer, value_.providerPoster)
        writer.name("cover"); nullableStringAdapter.toJson(writer, value_.cover)
        writer.name("tmdbId"); nullableLongAdapter.toJson(writer, value_.tmdbId)
        writer.name("imdbId"); nullableStringAdapter.toJson(writer, value_.imdbId)
        writer.name("year"); nullableIntAdapter.toJson(writer, value_.year)
        writer.name("overview"); nullableStringAdapter.toJson(writer, value_.overview)
        writer.name("rating"); nullableDoubleAdapter.toJson(writer, value_.rating)
        writer.name("backdrop"); nullableStringAdapter.toJson(writer, value_.backdrop)
        writer.name("addedAt"); nullableLongAdapter.toJson(writer, value_.addedAt)
        writer.name("added"); nullableStringAdapter.toJson(writer, value_.added)
        writer.name("containerExt"); nullableStringAdapter.toJson(writer, value_.containerExt)
        writer.name("containerExtension"); nullableStringAdapter.toJson(writer, value_.containerExtension)
        writer.endObject()
    }

    /**
     * Capacity 43 is the exact length of the result: "GeneratedJsonAdapter(" has 21 characters,
     * "CloudCatalogIndexItem" has 21, and ")" has 1.
     */
    override fun toString(): String = buildString(43) {
        append("GeneratedJsonAdapter(").append("CloudCatalogIndexItem").append(')')
    }
}
