/*
 * Converts CloudCatalogDeltaRequest to and from JSON with Moshi. fromJson reads the object key by
 * key through an options table and decodes each value with one of three delegate adapters. As it
 * goes, it records in a bit mask which parameters that have defaults were present. When all of
 * them were present, it calls the primary constructor directly. Otherwise it calls the Kotlin
 * default-argument constructor by reflection, caches that constructor in constructorRef, and
 * passes the mask so omitted parameters take their declared defaults; toJson writes all ten
 * properties in declaration order.
 */
package com.example.tviptv.cloud

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class CloudCatalogDeltaRequestJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<CloudCatalogDeltaRequest>() {
    /**
     * The index order matches the when branches in fromJson and the bit positions in mask: index n
     * clears bit 1 shl n, so reordering these names would send values and defaults to the wrong
     * parameters.
     */
    private val options: JsonReader.Options =
        JsonReader.Options.of(
            "profileId",
            "mediaType",
            "defaultType",
            "catalogHash",
            "items",
            "syncMetadata",
            "syncSubtitles",
            "languages",
            "sources",
            "forceRefresh",
        )

    /**
     * One String adapter serves all five String properties, and one Boolean adapter serves all
     * three flags.
     */
    private val stringAdapter: JsonAdapter<String> =
        moshi.adapter(String::class.java, emptySet(), "profileId")

    private val listOfCloudCatalogItemAdapter: JsonAdapter<List<CloudCatalogItem>> =
        moshi.adapter(
            Types.newParameterizedType(
                List::class.java,
                CloudCatalogItem::class.java,
            ),
            emptySet(),
            "items",
        )

    private val booleanAdapter: JsonAdapter<Boolean> =
        moshi.adapter(Boolean::class.javaPrimitiveType, emptySet(), "syncMetadata")

    @Volatile
    private var constructorRef: Constructor<CloudCatalogDeltaRequest>? = null

    /**
     * The capacity 46 is the exact length: 21 for the prefix, 24 for the class name and 1 for the
     * closing parenthesis.
     */
    override fun toString(): String = buildString(46) {
        append("GeneratedJsonAdapter(").append("CloudCatalogDeltaRequest").append(')')
    }

    override fun fromJson(reader: JsonReader): CloudCatalogDeltaRequest {
        var profileId: String? = null
        var mediaType: String? = null
        var defaultType: String? = null
        var catalogHash: String? = null
        var items: List<CloudCatalogItem>? = null
        // These false starting values are placeholders; when the key is absent, the mask bit stays
        // set and the constructor substitutes the declared default instead.
        var syncMetadata: Boolean? = false
        var syncSubtitles: Boolean? = false
        var languages: String? = null
        var sources: String? = null
        var forceRefresh: Boolean? = false
        // The value -1 sets every bit; each parameter with a default clears its own bit when
        // found, while the required mediaType, catalogHash and items never touch the mask.
        var mask = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    // Unknown keys are skipped along with their values rather than rejected.
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    // An explicit JSON null is an error even for a property that has a default;
                    // only leaving the key out yields the default.
                    profileId = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("profileId", "profileId", reader)
                    mask = mask and 1.inv()
                }
                1 -> {
                    mediaType = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("mediaType", "mediaType", reader)
                }
                2 -> {
                    defaultType = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("defaultType", "defaultType", reader)
                    mask = mask and 4.inv()
                }
                3 -> {
                    catalogHash = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("catalogHash", "catalogHash", reader)
                }
                4 -> {
                    items = listOfCloudCatalogItemAdapter.fromJson(reader) ?: throw Util.unexpectedNull("items", "items", reader)
                }
                5 -> {
                    syncMetadata = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("syncMetadata", "syncMetadata", reader)
                    mask = mask and 32.inv()
                }
                6 -> {
                    syncSubtitles = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("syncSubtitles", "syncSubtitles", reader)
                    mask = mask and 64.inv()
                }
                7 -> {
                    languages = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("languages", "languages", reader)
                    mask = mask and 128.inv()
                }
                8 -> {
                    sources = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("sources", "sources", reader)
                    mask = mask and 256.inv()
                }
                9 -> {
                    forceRefresh = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("forceRefresh", "forceRefresh", reader)
                    mask = mask and 512.inv()
                }
            }
        }
        reader.endObject()
        // -998: every parameter with a default value was present in the JSON.
        if (mask == -998) {
            // These casts hold because a mask of -998 proves that each variable with a default was
            // assigned.
            return CloudCatalogDeltaRequest(
                profileId = profileId as String,
                mediaType = mediaType ?: throw Util.missingProperty("mediaType", "mediaType", reader),
                defaultType = defaultType as String,
                catalogHash = catalogHash ?: throw Util.missingProperty("catalogHash", "catalogHash", reader),
                items = items ?: throw Util.missingProperty("items", "items", reader),
                syncMetadata = syncMetadata as Boolean,
                syncSubtitles = syncSubtitles as Boolean,
                languages = languages as String,
                sources = sources as String,
                forceRefresh = forceRefresh as Boolean,
            )
        }
        // The parameter list mirrors the Kotlin-generated default-argument constructor: the ten
        // properties, then an Int mask, then the marker type.
        val constructor = constructorRef ?: CloudCatalogDeltaRequest::class.java.getDeclaredConstructor(
            String::class.java,
            String::class.java,
            String::class.java,
            String::class.java,
            List::class.java,
            Boolean::class.javaPrimitiveType,
            Boolean::class.javaPrimitiveType,
            String::class.java,
            String::class.java,
            Boolean::class.javaPrimitiveType,
            Int::class.javaPrimitiveType,
            Util.DEFAULT_CONSTRUCTOR_MARKER,
        ).also { constructorRef = it }
        // For example, JSON without defaultType and forceRefresh leaves bits 2 and 9 set, so the
        // mask is -998 or 4 or 512, which is -482. The constructor then sets defaultType to
        // mediaType and forceRefresh to false. The required properties are still checked here
        // before the call.
        return constructor.newInstance(
            profileId,
            mediaType ?: throw Util.missingProperty("mediaType", "mediaType", reader),
            defaultType,
            catalogHash ?: throw Util.missingProperty("catalogHash", "catalogHash", reader),
            items ?: throw Util.missingProperty("items", "items", reader),
            syncMetadata,
            syncSubtitles,
            languages,
            sources,
            forceRefresh,
            mask,
            null,
        )
    }

    override fun toJson(
        writer: JsonWriter,
        value_: CloudCatalogDeltaRequest?,
    ) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        // Every property is written, defaults included, so the output does not depend on which
        // keys the input had.
        writer.beginObject()
        writer.name("profileId")
        stringAdapter.toJson(writer, value_.profileId)
        writer.name("mediaType")
        stringAdapter.toJson(writer, value_.mediaType)
        writer.name("defaultType")
        stringAdapter.toJson(writer, value_.defaultType)
        writer.name("catalogHash")
        stringAdapter.toJson(writer, value_.catalogHash)
        writer.name("items")
        listOfCloudCatalogItemAdapter.toJson(writer, value_.items)
        writer.name("syncMetadata")
        booleanAdapter.toJson(writer, value_.syncMetadata)
        writer.name("syncSubtitles")
        booleanAdapter.toJson(writer, value_.syncSubtitles)
        writer.name("languages")
        stringAdapter.toJson(writer, value_.languages)
        writer.name("sources")
        stringAdapter.toJson(writer, value_.sources)
        writer.name("forceRefresh")
        booleanAdapter.toJson(writer, value_.forceRefresh)
        writer.endObject()
    }
}
