/*
 * Converts CloudRailItem objects to and from JSON objects with Moshi, mapping one JSON key to each
 * constructor parameter. The options list, the bit numbers in mask0 and the field order in toJson
 * all follow the same 25-entry order, so adding or moving a property means changing all three
 * together. Reading stores each key's value in a local and records which keys appeared. It then
 * calls the primary constructor directly, or, when any key was missing, a defaults constructor
 * found by reflection and cached in constructorRef. Writing names all 25 properties in that fixed
 * order.
 */
package com.example.tviptv.cloud

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

/**
 * Explicit adapter for [CloudRailItem].
 */
class CloudRailItemJsonAdapter(moshi: Moshi) : JsonAdapter<CloudRailItem>() {
    /**
     * selectName returns the index of a matched key in this list, or -1 for any other key. Each
     * index is both the case label in fromJson and the bit number cleared in mask0, so this order
     * must not change on its own.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("type",
        "mediaType",
        "railKey",
        "position",
        "tmdbId",
        "imdbId",
        "title",
        "originalTitle",
        "providerTitle",
        "catalogTitle",
        "year",
        "rating",
        "overview",
        "overviewLanguage",
        "metadataLanguage",
        "poster",
        "backdrop",
        "genres",
        "availableInIptv",
        "catalogId",
        "streamKey",
        "providerStreamId",
        "categoryId",
        "containerExt",
        "containerExtension")

    /**
     * One adapter instance serves every String? property. The last argument only labels the
     * property in Moshi's lookup error messages, so 'type' does not restrict where the adapter is
     * used.
     */
    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
        emptySet(), "type")

    /**
     * javaObjectType asks for the boxed Integer adapter, which accepts JSON null, matching the
     * nullable position and year properties; it is shared by both.
     */
    private val nullableIntAdapter: JsonAdapter<Int?> = moshi.adapter(Int::class.javaObjectType,
        emptySet(), "position")

    /**
     * Boxed Long, so a JSON null for tmdbId reads as null instead of failing.
     */
    private val nullableLongAdapter: JsonAdapter<Long?> = moshi.adapter(Long::class.javaObjectType,
        emptySet(), "tmdbId")

    private val nullableDoubleAdapter: JsonAdapter<Double?> = moshi.adapter(Double::class.javaObjectType,
        emptySet(), "rating")

    /**
     * genres is the only non-nullable property, but this adapter can still return null for a JSON
     * null, which fromJson turns into an error.
     */
    private val listOfStringAdapter: JsonAdapter<List<String>> =
        moshi.adapter(Types.newParameterizedType(List::class.java, String::class.java), emptySet(),
        "genres")

    /**
     * Boxed Boolean so availableInIptv can be read as null when the JSON holds null.
     */
    private val nullableBooleanAdapter: JsonAdapter<Boolean?> = moshi.adapter(Boolean::class.javaObjectType,
        emptySet(), "availableInIptv")

    @Volatile
    private var constructorRef: Constructor<CloudRailItem>? = null

    override fun toString(): String = "GeneratedJsonAdapter(CloudRailItem)"

    /**
     * Reads one JSON object. Keys may come in any order, a repeated key overwrites the earlier
     * value, and unknown keys are skipped. A key with JSON null still counts as present, so it
     * yields null rather than the property's default, while an absent key leaves the default to
     * the constructor.
     */
    override fun fromJson(reader: JsonReader): CloudRailItem {
        // Every local starts as null, so only mask0, not these values, tells a key that never
        // appeared from one that appeared with null.
        var type: String? = null
        var mediaType: String? = null
        var railKey: String? = null
        var position: Int? = null
        var tmdbId: Long? = null
        var imdbId: String? = null
        var title: String? = null
        var originalTitle: String? = null
        var providerTitle: String? = null
        var catalogTitle: String? = null
        var year: Int? = null
        var rating: Double? = null
        var overview: String? = null
        var overviewLanguage: String? = null
        var metadataLanguage: String? = null
        var poster: String? = null
        var backdrop: String? = null
        var genres: List<String>? = null
        var availableInIptv: Boolean? = null
        var catalogId: String? = null
        var streamKey: String? = null
        var providerStreamId: String? = null
        var categoryId: String? = null
        var containerExt: String? = null
        var containerExtension: String? = null

        reader.beginObject()
        // All 32 bits start set. Each recognised key clears bit i for options index i, so after
        // the loop a set bit among the low 25 marks a missing key, and bits 25 to 31 always stay
        // set.
        var mask0 = -1
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    type = nullableStringAdapter.fromJson(reader)
                    // Example: an object holding only 'type' and 'railKey' clears bits 0 and 2,
                    // leaving mask0 at -1 minus 1 minus 4, which is -6.
                    mask0 = mask0 and (1 shl 0).inv()
                }
                1 -> {
                    mediaType = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and (1 shl 1).inv()
                }
                2 -> {
                    railKey = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and (1 shl 2).inv()
                }
                3 -> {
                    position = nullableIntAdapter.fromJson(reader)
                    mask0 = mask0 and (1 shl 3).inv()
                }
                4 -> {
                    tmdbId = nullableLongAdapter.fromJson(reader)
                    mask0 = mask0 and (1 shl 4).inv()
                }
                5 -> {
                    imdbId = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and (1 shl 5).inv()
                }
                6 -> {
                    title = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and (1 shl 6).inv()
                }
                7 -> {
                    originalTitle = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and (1 shl 7).inv()
                }
                8 -> {
                    providerTitle = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and (1 shl 8).inv()
                }
                9 -> {
                    catalogTitle = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and (1 shl 9).inv()
                }
                10 -> {
                    year = nullableIntAdapter.fromJson(reader)
                    mask0 = mask0 and (1 shl 10).inv()
                }
                11 -> {
                    rating = nullableDoubleAdapter.fromJson(reader)
                    mask0 = mask0 and (1 shl 11).inv()
                }
                12 -> {
                    overview = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and (1 shl 12).inv()
                }
                13 -> {
                    overviewLanguage = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and (1 shl 13).inv()
                }
                14 -> {
                    metadataLanguage = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and (1 shl 14).inv()
                }
                15 -> {
                    poster = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and (1 shl 15).inv()
                }
                16 -> {
                    backdrop = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and (1 shl 16).inv()
                }
                17 -> {
                    genres = listOfStringAdapter.fromJson(reader)
                    // An explicit "genres": null fails with a JsonDataException naming the key and
                    // the reader's path, because the property cannot hold null. The bit is cleared
                    // only after this check passes.
                    if (genres == null) {
                        throw Util.unexpectedNull("genres", "genres", reader)
                    }
                    mask0 = mask0 and (1 shl 17).inv()
                }
                18 -> {
                    availableInIptv = nullableBooleanAdapter.fromJson(reader)
                    mask0 = mask0 and (1 shl 18).inv()
                }
                19 -> {
                    catalogId = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and (1 shl 19).inv()
                }
                20 -> {
                    streamKey = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and (1 shl 20).inv()
                }
                21 -> {
                    providerStreamId = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and (1 shl 21).inv()
                }
                22 -> {
                    categoryId = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and (1 shl 22).inv()
                }
                23 -> {
                    containerExt = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and (1 shl 23).inv()
                }
                24 -> {
                    containerExtension = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and (1 shl 24).inv()
                }
                -1 -> {
                    // An unknown key is consumed together with its value, nested objects and
                    // arrays included, so the loop stays aligned on the next key.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        // Consumes the closing brace so the reader sits after this object, ready for a surrounding
        // array or object.
        reader.endObject()
        // All 25 field bits cleared: every property was present in the JSON
        if (mask0 == (-1 shl 25)) {
            return CloudRailItem(
                type = type,
                mediaType = mediaType,
                railKey = railKey,
                position = position,
                tmdbId = tmdbId,
                imdbId = imdbId,
                title = title,
                originalTitle = originalTitle,
                providerTitle = providerTitle,
                catalogTitle = catalogTitle,
                year = year,
                rating = rating,
                overview = overview,
                overviewLanguage = overviewLanguage,
                metadataLanguage = metadataLanguage,
                poster = poster,
                backdrop = backdrop,
                genres = genres as List<String>,
                availableInIptv = availableInIptv,
                catalogId = catalogId,
                streamKey = streamKey,
                providerStreamId = providerStreamId,
                categoryId = categoryId,
                containerExt = containerExt,
                containerExtension = containerExtension
            )
        } else {
            // Reads the volatile field once into a local so the null check and the call use the
            // same reference.
            var localConstructor = constructorRef
            if (localConstructor == null) {
                // The parameter types must match CloudRailItem's defaults constructor exactly:
                // boxed types for nullable numbers, the raw List class for genres, then a
                // primitive int mask and the marker type Kotlin appends to a constructor with
                // default arguments. Any mismatch throws NoSuchMethodException here.
                localConstructor = CloudRailItem::class.java.getDeclaredConstructor(String::class.java,
                        String::class.java,String::class.java, Int::class.javaObjectType,
                        Long::class.javaObjectType, String::class.java,
                        String::class.java, String::class.java, String::class.java,
                        String::class.java, Int::class.javaObjectType, Double::class.javaObjectType,
                        String::class.java, String::class.java, String::class.java,
                        String::class.java, String::class.java, List::class.java,
                        Boolean::class.javaObjectType, String::class.java, String::class.java, String::class.java, String::class.java,String::class.java,String::class.java,
                        Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER)
                this.constructorRef = localConstructor
            }
            // Arguments follow the same order as the type list. In mask0, each set bit makes the
            // constructor use that parameter's declared default. Example: with only bit 15 left
            // set (poster missing), the null passed for poster is ignored and the default is used.
            // A missing genres is handled the same way, and the trailing null fills the marker
            // slot.
            return localConstructor.newInstance(
                type,
                mediaType,
                railKey,
                position,
                tmdbId,
                imdbId,
                title,
                originalTitle,
                providerTitle,
                catalogTitle,
                year,
                rating,
                overview,
                overviewLanguage,
                metadataLanguage,
                poster,
                backdrop,
                genres,
                availableInIptv,
                catalogId,
                streamKey,
                providerStreamId,
                categoryId,
                containerExt,
                containerExtension,
                mask0,
                null
            )
        }
    }

    /**
     * Writes every property under its JSON key in options order. A null CloudRailItem is refused,
     * while null properties go through the null-capable adapters, and whether they then appear
     * depends on the writer's serializeNulls setting.
     */
    override fun toJson(writer: JsonWriter, value_: CloudRailItem?) {
        // Wrapping this adapter with nullSafe() lets callers write a null item as JSON null
        // instead of hitting this exception.
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("type")
        nullableStringAdapter.toJson(writer, value_.type)
        writer.name("mediaType")
        nullableStringAdapter.toJson(writer, value_.mediaType)
        writer.name("railKey")
        nullableStringAdapter.toJson(writer, value_.railKey)
        writer.name("position")
        nullableIntAdapter.toJson(writer, value_.position)
        writer.name("tmdbId")
        nullableLongAdapter.toJson(writer, value_.tmdbId)
        writer.name("imdbId")
        nullableStringAdapter.toJson(writer, value_.imdbId)
        writer.name("title")
        nullableStringAdapter.toJson(writer, value_.title)
        writer.name("originalTitle")
        nullableStringAdapter.toJson(writer, value_.originalTitle)
        writer.name("providerTitle")
        nullableStringAdapter.toJson(writer, value_.providerTitle)
        writer.name("catalogTitle")
        nullableStringAdapter.toJson(writer, value_.catalogTitle)
        writer.name("year")
        nullableIntAdapter.toJson(writer, value_.year)
        writer.name("rating")
        nullableDoubleAdapter.toJson(writer, value_.rating)
        writer.name("overview")
        nullableStringAdapter.toJson(writer, value_.overview)
        writer.name("overviewLanguage")
        nullableStringAdapter.toJson(writer, value_.overviewLanguage)
        writer.name("metadataLanguage")
        nullableStringAdapter.toJson(writer, value_.metadataLanguage)
        writer.name("poster")
        nullableStringAdapter.toJson(writer, value_.poster)
        writer.name("backdrop")
        nullableStringAdapter.toJson(writer, value_.backdrop)
        writer.name("genres")
        // genres is non-nullable, so it is written as an array, possibly empty, never as null.
        listOfStringAdapter.toJson(writer, value_.genres)
        writer.name("availableInIptv")
        nullableBooleanAdapter.toJson(writer, value_.availableInIptv)
        writer.name("catalogId")
        nullableStringAdapter.toJson(writer, value_.catalogId)
        writer.name("streamKey")
        nullableStringAdapter.toJson(writer, value_.streamKey)
        writer.name("providerStreamId")
        nullableStringAdapter.toJson(writer, value_.providerStreamId)
        writer.name("categoryId")
        nullableStringAdapter.toJson(writer, value_.categoryId)
        writer.name("containerExt")
        nullableStringAdapter.toJson(writer, value_.containerExt)
        // containerExt and containerExtension are separate keys written independently; neither one
        // falls back to the other when null.
        writer.name("containerExtension")
        nullableStringAdapter.toJson(writer, value_.containerExtension)
        writer.endObject()
    }
}
