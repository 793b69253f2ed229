/*
 * Converts CloudCatalogItem to and from JSON objects through Moshi, matching the thirteen property
 * names against a prebuilt options table. fromJson reads fields in any order into locals and drops
 * unknown names. It records in a bit mask which defaulted properties appeared. Once the object
 * closes, it calls the primary constructor directly if all of them appeared; otherwise it reaches
 * Kotlin's synthetic defaults constructor by reflection, looked up once and cached. toJson writes
 * every property in a fixed order using the same per-type delegate adapters.
 */
package com.example.tviptv.cloud

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class CloudCatalogItemJsonAdapter(
    moshi: Moshi
) : JsonAdapter<CloudCatalogItem>() {
    
    /**
     * Names are matched by position: the index selectName returns picks the branch in fromJson, so
     * reordering this list means renumbering those branches and their mask bits.
     */
    private val options: JsonReader.Options = JsonReader.Options.of(
        "streamKey", "type", "providerTitle", "providerStreamId", "categoryId", 
        "year", "containerExt", "categoryName", "season", "episode", 
        "providerPoster", "tmdbId", "imdbId"
    )

    /**
     * Delegates are fetched from the Moshi instance once per adapter; the trailing name argument
     * is the property reported in any lookup error.
     */
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "streamKey")
    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java, emptySet(), "providerStreamId")
    /**
     * Boxed Int and Long types let a JSON null decode to a Kotlin null for year, season, episode
     * and tmdbId.
     */
    private val nullableIntAdapter: JsonAdapter<Int?> = moshi.adapter(Int::class.javaObjectType, emptySet(), "year")
    private val nullableLongAdapter: JsonAdapter<Long?> = moshi.adapter(Long::class.javaObjectType, emptySet(), "tmdbId")

    /**
     * Holds the defaults constructor after its first reflective lookup; volatile so a value stored
     * by one thread is seen by others, though concurrent first calls may each do the lookup before
     * one stores it.
     */
    @Volatile
    private var constructorRef: Constructor<CloudCatalogItem>? = null

    override fun toString(): String = "GeneratedJsonAdapter(CloudCatalogItem)"

    override fun fromJson(reader: JsonReader): CloudCatalogItem {
        var streamKey: String? = null
        var type: String? = null
        var providerTitle: String? = null
        var providerStreamId: String? = null
        var categoryId: String? = null
        var year: Int? = null
        var containerExt: String? = null
        var categoryName: String? = null
        var season: Int? = null
        var episode: Int? = null
        var providerPoster: String? = null
        var tmdbId: Long? = null
        var imdbId: String? = null
        
        reader.beginObject()
        // A cleared bit marks a defaulted property that was present in the JSON
        var mask = -1
        
        while (reader.hasNext()) {
            // Unknown names and their values are skipped, so extra fields in the JSON are ignored
            // rather than failing the parse.
            when (reader.selectName(options)) {
                -1 -> { reader.skipName(); reader.skipValue() }
                // Required strings throw at once on an explicit JSON null, while an absent name is
                // only caught after the loop when the constructor arguments are built.
                0 -> streamKey = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("streamKey", "streamKey", reader)
                1 -> type = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("type", "type", reader)
                2 -> providerTitle = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("providerTitle", "providerTitle", reader)
                // Nullable properties clear their bit even when the JSON value is null, so an
                // explicit null overrides the declared default with null instead of falling back
                // to it.
                3 -> { providerStreamId = nullableStringAdapter.fromJson(reader); mask = mask and 0x00000008.inv() }
                4 -> { categoryId = nullableStringAdapter.fromJson(reader); mask = mask and 0x00000010.inv() }
                5 -> { year = nullableIntAdapter.fromJson(reader); mask = mask and 0x00000020.inv() }
                6 -> { containerExt = nullableStringAdapter.fromJson(reader); mask = mask and 0x00000040.inv() }
                7 -> { categoryName = nullableStringAdapter.fromJson(reader); mask = mask and 0x00000080.inv() }
                8 -> { season = nullableIntAdapter.fromJson(reader); mask = mask and 0x00000100.inv() }
                9 -> { episode = nullableIntAdapter.fromJson(reader); mask = mask and 0x00000200.inv() }
                10 -> { providerPoster = nullableStringAdapter.fromJson(reader); mask = mask and 0x00000400.inv() }
                11 -> { tmdbId = nullableLongAdapter.fromJson(reader); mask = mask and 0x00000800.inv() }
                12 -> { imdbId = nullableStringAdapter.fromJson(reader); mask = mask and 0x00001000.inv() }
            }
        }
        reader.endObject()

        // All defaulted properties were present, so the primary constructor can be used
        if (mask == 0xffffe007.toInt()) {
            return CloudCatalogItem(
                streamKey = streamKey ?: throw Util.missingProperty("streamKey", "streamKey", reader),
                type = type ?: throw Util.missingProperty("type", "type", reader),
                providerTitle = providerTitle ?: throw Util.missingProperty("providerTitle", "providerTitle", reader),
                providerStreamId = providerStreamId,
                categoryId = categoryId,
                year = year,
                containerExt = containerExt,
                categoryName = categoryName,
                season = season,
                episode = episode,
                providerPoster = providerPoster,
                tmdbId = tmdbId,
                imdbId = imdbId
            )
        }

        // Example: JSON without year leaves bit 0x20 set, so the mask is 0xffffe027 and this path
        // runs; the constructor takes the thirteen values plus the mask and a marker, and uses the
        // declared default for year and any other defaulted parameter whose bit is still set.
        val localConstructor = constructorRef ?: CloudCatalogItem::class.java.getDeclaredConstructor(
            String::class.java, String::class.java, String::class.java, String::class.java, String::class.java,
            Int::class.javaObjectType, String::class.java, String::class.java, Int::class.javaObjectType, Int::class.javaObjectType,
            String::class.java, Long::class.javaObjectType, String::class.java, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER
        ).also { constructorRef = it }

        // Required strings are checked again because this path needs them non-null too; the
        // trailing null fills the marker parameter.
        return localConstructor.newInstance(
            streamKey ?: throw Util.missingProperty("streamKey", "streamKey", reader),
            type ?: throw Util.missingProperty("type", "type", reader),
            providerTitle ?: throw Util.missingProperty("providerTitle", "providerTitle", reader),
            providerStreamId, categoryId, year, containerExt, categoryName, season, episode, providerPoster,
            tmdbId, imdbId, mask, null
        )
    }

    override fun toJson(writer: JsonWriter, value: CloudCatalogItem?) {
        if (value == null) throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        // Every property name is written in constructor order; for a null nullable value, the
        // writer's serializeNulls setting decides whether the name appears with null or is
        // dropped.
        writer.beginObject()
        writer.name("streamKey"); stringAdapter.toJson(writer, value.streamKey)
        writer.name("type"); stringAdapter.toJson(writer, value.type)
        writer.name("providerTitle"); stringAdapter.toJson(writer, value.providerTitle)
        writer.name("providerStreamId"); nullableStringAdapter.toJson(writer, value.providerStreamId)
        writer.name("categoryId"); nullableStringAdapter.toJson(writer, value.categoryId)
        writer.name("year"); nullableIntAdapter.toJson(writer, value.year)
        writer.name("containerExt"); nullableStringAdapter.toJson(writer, value.containerExt)
        writer.name("categoryName"); nullableStringAdapter.toJson(writer, value.categoryName)
        writer.name("season"); nullableIntAdapter.toJson(writer, value.season)
        writer.name("episode"); nullableIntAdapter.toJson(writer, value.episode)
        writer.name("providerPoster"); nullableStringAdapter.toJson(writer, value.providerPoster)
        writer.name("tmdbId"); nullableLongAdapter.toJson(writer, value.tmdbId)
        writer.name("imdbId"); nullableStringAdapter.toJson(writer, value.imdbId)
        writer.endObject()
    }
}
