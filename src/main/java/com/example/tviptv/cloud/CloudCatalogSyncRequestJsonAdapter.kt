/*
 * Converts a JSON object into a CloudCatalogSyncRequest and back, matching keys against a fixed
 * option table and reading each value with one of three shared delegate adapters. fromJson walks
 * the object once, keeps each value in a local and clears a mask bit for every defaulted key it
 * sees. It then builds the result through the primary constructor when all six defaulted keys are
 * present, or otherwise through a cached reflective constructor that receives the mask. toJson
 * writes all seven fields in a fixed order, and the constructor cache is the only state kept
 * between calls.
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
 * Moshi adapter for [CloudCatalogSyncRequest] with explicit reads and writes of each field.
 */
class CloudCatalogSyncRequestJsonAdapter(
    moshi: Moshi
) : JsonAdapter<CloudCatalogSyncRequest>() {

    /**
     * Key order fixes the index selectName returns, with items as 0 and forceRefresh as 6; the
     * when branches in fromJson rely on that numbering, so a key added or moved here must be
     * matched there.
     */
    private val options: JsonReader.Options = JsonReader.Options.of(
        "items",
        "defaultType",
        "syncMetadata",
        "syncSubtitles",
        "languages",
        "sources",
        "forceRefresh"
    )

    /**
     * Delegate for the items list, built from a parameterized List type so that the Moshi instance
     * given to the constructor resolves the adapter for CloudCatalogItem.
     */
    private val listOfCloudCatalogItemAdapter: JsonAdapter<List<CloudCatalogItem>> = moshi.adapter(
        Types.newParameterizedType(List::class.java, CloudCatalogItem::class.java),
        emptySet(),
        "items"
    )

    /**
     * One String adapter is shared by defaultType, languages and sources; fromJson turns a null it
     * returns into an error for each of them.
     */
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(
        String::class.java,
        emptySet(),
        "defaultType"
    )

    /**
     * Adapter for primitive boolean, shared by syncMetadata, syncSubtitles and forceRefresh.
     */
    private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(
        Boolean::class.javaPrimitiveType!!,
        emptySet(),
        "syncMetadata"
    )

    /**
     * Holds the default-argument constructor after its first lookup; volatile so a reference
     * stored by one thread is seen by others, and a race only means two threads each look up the
     * same constructor.
     */
    @Volatile
    private var constructorRef: Constructor<CloudCatalogSyncRequest>? = null

    override fun fromJson(reader: JsonReader): CloudCatalogSyncRequest {
        // Booleans start as false and strings as null; those starting values reach a constructor
        // only on the mask path, where the set bit makes it use the parameter's default instead.
        var items: List<CloudCatalogItem>? = null
        var defaultType: String? = null
        var syncMetadata: Boolean? = false
        var syncSubtitles: Boolean? = false
        var languages: String? = null
        var sources: String? = null
        var forceRefresh: Boolean? = false
        // A set bit marks a defaulted parameter that was not present in the JSON
        var mask = -1
        // Mask starts as all ones (-1); keys 1 to 6 clear bits 1 to 6 (values 2 to 64), while
        // items clears no bit, so bit 0 stays set on both paths.
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    // Unknown keys are consumed name and value together so the reader stays
                    // aligned on the next key.
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    items = listOfCloudCatalogItemAdapter.fromJson(reader)
                    if (items == null) {
                        // An items value that is present but null fails here; an absent one fails
                        // later through missingProperty.
                        throw Util.unexpectedNull("items", "items", reader)
                    }
                }
                1 -> {
                    defaultType = stringAdapter.fromJson(reader)
                    if (defaultType == null) {
                        throw Util.unexpectedNull("defaultType", "defaultType", reader)
                    }
                    // 2.inv() is all ones except bit 1, so the and clears only defaultType's bit.
                    mask = mask and (2.inv())
                }
                2 -> {
                    syncMetadata = booleanAdapter.fromJson(reader)
                    if (syncMetadata == null) {
                        throw Util.unexpectedNull("syncMetadata", "syncMetadata", reader)
                    }
                    mask = mask and (4.inv())
                }
                3 -> {
                    syncSubtitles = booleanAdapter.fromJson(reader)
                    if (syncSubtitles == null) {
                        throw Util.unexpectedNull("syncSubtitles", "syncSubtitles", reader)
                    }
                    mask = mask and (8.inv())
                }
                4 -> {
                    languages = stringAdapter.fromJson(reader)
                    if (languages == null) {
                        throw Util.unexpectedNull("languages", "languages", reader)
                    }
                    mask = mask and (16.inv())
                }
                5 -> {
                    sources = stringAdapter.fromJson(reader)
                    if (sources == null) {
                        throw Util.unexpectedNull("sources", "sources", reader)
                    }
                    mask = mask and (32.inv())
                }
                6 -> {
                    forceRefresh = booleanAdapter.fromJson(reader)
                    if (forceRefresh == null) {
                        throw Util.unexpectedNull("forceRefresh", "forceRefresh", reader)
                    }
                    mask = mask and (64.inv())
                }
            }
        }
        reader.endObject()
        // Clearing bits 1 to 6 subtracts 126 from -1, giving -127, so this branch runs only when
        // every defaulted key appeared and the non-null assertions cannot fail; JSON holding just
        // items and forceRefresh leaves -1 & ~64 = -65 and falls through to the reflective path
        // with bits 1 to 5 set.
        if (mask == -127) { // 0xFFFFFF81 as signed
            return CloudCatalogSyncRequest(
                items = items ?: throw Util.missingProperty("items", "items", reader),
                defaultType = defaultType!!,
                syncMetadata = syncMetadata!!,
                syncSubtitles = syncSubtitles!!,
                languages = languages!!,
                sources = sources!!,
                forceRefresh = forceRefresh!!
            )
        }
        var localConstructor = constructorRef
        if (localConstructor == null) {
            // Finds the synthetic constructor Kotlin emits for default arguments: the seven
            // properties, then an Int carrying the mask, then the marker type, whose argument is
            // passed as null below.
            localConstructor = CloudCatalogSyncRequest::class.java.getDeclaredConstructor(
                List::class.java,
                String::class.java,
                Boolean::class.javaPrimitiveType, // syncMetadata
                Boolean::class.javaPrimitiveType, // syncSubtitles
                String::class.java, // languages
                String::class.java, // sources
                Boolean::class.javaPrimitiveType, // forceRefresh
                Int::class.javaPrimitiveType,
                Util.DEFAULT_CONSTRUCTOR_MARKER
            )
            constructorRef = localConstructor
        }
        // items is still required on this path; the mask tells the constructor which of the other
        // values were absent.
        return localConstructor.newInstance(
            items ?: throw Util.missingProperty("items", "items", reader),
            defaultType,
            syncMetadata,
            syncSubtitles,
            languages,
            sources,
            forceRefresh,
            mask,
            null
        )
    }

    override fun toJson(writer: JsonWriter, value_: CloudCatalogSyncRequest?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        // Every property is handed to its adapter in the same order as the options table.
        writer.beginObject()
        writer.name("items")
        listOfCloudCatalogItemAdapter.toJson(writer, value_.items)
        writer.name("defaultType")
        stringAdapter.toJson(writer, value_.defaultType)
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

    override fun toString(): String {
        // Capacity 45 is the exact length of the finished text
        // GeneratedJsonAdapter(CloudCatalogSyncRequest).
        return buildString(45) {
            append("GeneratedJsonAdapter(").append("CloudCatalogSyncRequest").append(')')
        }
    }
}
