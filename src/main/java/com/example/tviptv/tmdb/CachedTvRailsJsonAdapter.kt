/*
 * Serializes CachedTvRails to and from JSON with Moshi. savedAtMs goes through a long adapter, and
 * the four rails share one list-of-TmdbResult adapter. fromJson collects fields into nullable
 * locals in whatever order they arrive and records in a bit mask which rails were present. It then
 * uses the primary constructor when all four were seen, or the reflected default-argument
 * constructor otherwise. toJson writes all five fields in a fixed order, and the reflected
 * constructor is cached in a volatile field across calls.
 */
package com.example.tviptv.tmdb

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class CachedTvRailsJsonAdapter(
    moshi: Moshi
) : JsonAdapter<CachedTvRails>() {

    /**
     * selectName returns the position in this list, so the order must stay aligned with the
     * numbered branches below.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("savedAtMs",
            "trending", "popular", "topRated", "onAir")

    private val longAdapter: JsonAdapter<Long> = moshi.adapter(Long::class.java,
            emptySet(), "savedAtMs")

    private val listOfTmdbResultAdapter: JsonAdapter<List<TmdbResult>> =
            moshi.adapter(Types.newParameterizedType(List::class.java, TmdbResult::class.java),
            emptySet(), "trending")

    /**
     * Looked up only on the first read that lacks a rail and reused afterwards; two threads racing
     * here may both look it up and store equivalent constructors.
     */
    @Volatile
    private var constructorRef: Constructor<CachedTvRails>? = null

    /**
     * 35 is the exact length of the result: 21 characters of prefix, 13 for CachedTvRails and the
     * closing parenthesis.
     */
    override fun toString(): String = buildString(35) {
            append("GeneratedJsonAdapter(").append("CachedTvRails").append(')') }

    /**
     * A missing savedAtMs fails with missingProperty, an explicit JSON null for any field fails
     * with unexpectedNull, and missing rails become empty lists.
     */
    override fun fromJson(reader: JsonReader): CachedTvRails = with(reader) {
        beginObject()
        var savedAtMs: Long? = null
        var trending: List<TmdbResult>? = null
        var popular: List<TmdbResult>? = null
        var topRated: List<TmdbResult>? = null
        var onAir: List<TmdbResult>? = null
        // A cleared bit marks a defaulted property that was present in the JSON.
        var mask = -1

        // A name seen twice simply overwrites its local with the later value.
        while (hasNext()) {
            when (selectName(options)) {
                -1 -> {
                    // Unknown name, skip it.
                    skipName()
                    // Skipping both the name and its value keeps the reader positioned at the next
                    // property.
                    skipValue()
                }
                // No mask bit is cleared for savedAtMs because it has no default, and a missing
                // value fails only when the object is built.
                0 -> {
                    savedAtMs = longAdapter.fromJson(reader)
                    if (savedAtMs == null) {
                        throw Util.unexpectedNull("savedAtMs", "savedAtMs", reader)
                    }
                }
                1 -> {
                    trending = listOfTmdbResultAdapter.fromJson(reader)
                    if (trending == null) {
                        throw Util.unexpectedNull("trending", "trending", reader)
                    }
                    // trending owns bit 1, popular bit 2, topRated bit 3 and onAir bit 4, matching
                    // constructor parameter positions.
                    mask = mask and 0xfffffffd.toInt()
                }
                2 -> {
                    popular = listOfTmdbResultAdapter.fromJson(reader)
                    if (popular == null) {
                        throw Util.unexpectedNull("popular", "popular", reader)
                    }
                    mask = mask and 0xfffffffb.toInt()
                }
                3 -> {
                    topRated = listOfTmdbResultAdapter.fromJson(reader)
                    if (topRated == null) {
                        throw Util.unexpectedNull("topRated", "topRated", reader)
                    }
                    mask = mask and 0xfffffff7.toInt()
                }
                4 -> {
                    onAir = listOfTmdbResultAdapter.fromJson(reader)
                    if (onAir == null) {
                        throw Util.unexpectedNull("onAir", "onAir", reader)
                    }
                    mask = mask and 0xffffffef.toInt()
                }
            }
        }
        endObject()

        // 0xffffffe1 keeps bits 1 to 4 clear, so this holds only when every rail was read; a
        // payload with only savedAtMs and onAir ends at 0xffffffef and goes to the else branch.
        if (mask == 0xffffffe1.toInt()) {
            // Every defaulted property was present, so the primary constructor can be used directly.
            return@with CachedTvRails(
                savedAtMs = savedAtMs ?: throw Util.missingProperty("savedAtMs", "savedAtMs", reader),
                trending = trending as List<TmdbResult>,
                popular = popular as List<TmdbResult>,
                topRated = topRated as List<TmdbResult>,
                onAir = onAir as List<TmdbResult>
            )
        } else {
            // The synthetic constructor appends an int mask and a marker to the five properties,
            // and fills each parameter whose bit is set with its emptyList default.
            val constructorRef = this@CachedTvRailsJsonAdapter.constructorRef ?:
                CachedTvRails::class.java.getDeclaredConstructor(Long::class.javaPrimitiveType,
                List::class.java, List::class.java, List::class.java, List::class.java, Int::class.javaPrimitiveType,
                Util.DEFAULT_CONSTRUCTOR_MARKER)
                .also { this@CachedTvRailsJsonAdapter.constructorRef = it }
            // Absent rails are passed as null here, and their set mask bits make the constructor
            // discard them.
            return@with constructorRef.newInstance(
                savedAtMs ?: throw Util.missingProperty("savedAtMs", "savedAtMs", reader),
                trending,
                popular,
                topRated,
                onAir,
                mask,
                null // DefaultConstructorMarker
            )
        }
    }

    /**
     * Because every field is written, empty rails included, reading this output back clears bits 1
     * to 4 and takes the primary-constructor path.
     */
    override fun toJson(writer: JsonWriter, value_: CachedTvRails?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.run {
            beginObject()
            this.name("savedAtMs")
            longAdapter.toJson(this, value_.savedAtMs)
            this.name("trending")
            listOfTmdbResultAdapter.toJson(this, value_.trending)
            this.name("popular")
            listOfTmdbResultAdapter.toJson(this, value_.popular)
            this.name("topRated")
            listOfTmdbResultAdapter.toJson(this, value_.topRated)
            this.name("onAir")
            listOfTmdbResultAdapter.toJson(this, value_.onAir)
            endObject()
        }
    }
}
