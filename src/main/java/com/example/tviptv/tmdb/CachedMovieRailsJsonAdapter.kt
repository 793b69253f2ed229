/*
 * Converts CachedMovieRails to and from a JSON object with Moshi. The timestamp goes through a
 * long adapter, and all five rails share one list adapter. fromJson reads fields in any order into
 * nullable locals and records in a bit mask which defaulted rails appeared. It then builds the
 * object either through the primary constructor or through the Kotlin default-argument constructor
 * found by reflection. toJson always writes all six fields in a fixed order, and the reflected
 * constructor is cached in a volatile field shared across calls.
 */
package com.example.tviptv.tmdb

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class CachedMovieRailsJsonAdapter(
    moshi: Moshi
) : JsonAdapter<CachedMovieRails>() {

    /**
     * selectName returns the position of a name in this list, so the order here must match the
     * numbered branches in fromJson, and renaming a property means changing both.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("savedAtMs",
            "trending", "popular", "topRated", "nowPlaying", "upcoming")

    private val longAdapter: JsonAdapter<Long> = moshi.adapter(Long::class.java,
            emptySet(), "savedAtMs")

    private val listOfTmdbResultAdapter: JsonAdapter<List<TmdbResult>> =
            moshi.adapter(Types.newParameterizedType(List::class.java, TmdbResult::class.java),
            emptySet(), "trending")

    @Volatile
    private var constructorRef: Constructor<CachedMovieRails>? = null

    /**
     * The capacity 38 equals the built string's length: 21 for the prefix, 16 for CachedMovieRails
     * and 1 for the closing parenthesis.
     */
    override fun toString(): String = buildString(38) {
            append("GeneratedJsonAdapter(").append("CachedMovieRails").append(')') }

    /**
     * A missing savedAtMs raises missingProperty, an explicit null for any field raises
     * unexpectedNull, and missing rails fall back to their emptyList defaults.
     */
    override fun fromJson(reader: JsonReader): CachedMovieRails = with(reader) {
        beginObject()
        var savedAtMs: Long? = null
        var trending: List<TmdbResult>? = null
        var popular: List<TmdbResult>? = null
        var topRated: List<TmdbResult>? = null
        var nowPlaying: List<TmdbResult>? = null
        var upcoming: List<TmdbResult>? = null
        // A cleared bit marks a defaulted property that was present in the JSON.
        var mask = -1

        // Fields may arrive in any order, and a repeated name overwrites the earlier value.
        while (hasNext()) {
            when (selectName(options)) {
                -1 -> {
                    // Unknown name, skip it.
                    skipName()
                    // Both skips are needed so the reader moves past the name and its value before
                    // the next hasNext check.
                    skipValue()
                }
                // savedAtMs has no default, so it clears no mask bit, and its absence is caught
                // only after the loop.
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
                    // Bit 1 maps to trending, bit 2 to popular and so on up to bit 5 for upcoming,
                    // following constructor parameter positions, while bit 0 belongs to savedAtMs
                    // and stays set.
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
                    nowPlaying = listOfTmdbResultAdapter.fromJson(reader)
                    if (nowPlaying == null) {
                        throw Util.unexpectedNull("nowPlaying", "nowPlaying", reader)
                    }
                    mask = mask and 0xffffffef.toInt()
                }
                5 -> {
                    upcoming = listOfTmdbResultAdapter.fromJson(reader)
                    if (upcoming == null) {
                        throw Util.unexpectedNull("upcoming", "upcoming", reader)
                    }
                    mask = mask and 0xffffffdf.toInt()
                }
            }
        }
        endObject()

        // 0xffffffc1 has bits 1 through 5 clear, so this matches only when all five rails were
        // read; JSON with only savedAtMs and trending leaves mask at 0xfffffffd and takes the else
        // branch.
        if (mask == 0xffffffc1.toInt()) {
            // Every defaulted property was present, so the primary constructor can be used directly.
            return@with CachedMovieRails(
                savedAtMs = savedAtMs ?: throw Util.missingProperty("savedAtMs", "savedAtMs", reader),
                trending = trending as List<TmdbResult>,
                popular = popular as List<TmdbResult>,
                topRated = topRated as List<TmdbResult>,
                nowPlaying = nowPlaying as List<TmdbResult>,
                upcoming = upcoming as List<TmdbResult>
            )
        } else {
            // The synthetic constructor takes the six properties plus the int mask and a marker,
            // and a set bit tells it to use that parameter's default, so absent rails become
            // emptyList.
            val constructorRef = this@CachedMovieRailsJsonAdapter.constructorRef ?:
                CachedMovieRails::class.java.getDeclaredConstructor(Long::class.javaPrimitiveType,
                List::class.java, List::class.java, List::class.java, List::class.java,
                List::class.java, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER)
                .also { this@CachedMovieRailsJsonAdapter.constructorRef = it }
            // Rails still null are passed as null, but their set mask bits make the constructor
            // ignore them.
            return@with constructorRef.newInstance(
                savedAtMs ?: throw Util.missingProperty("savedAtMs", "savedAtMs", reader),
                trending,
                popular,
                topRated,
                nowPlaying,
                upcoming,
                mask,
                null // DefaultConstructorMarker
            )
        }
    }

    /**
     * Every field is written, empty rails included, so reading this output back clears all five
     * bits and takes the primary-constructor path.
     */
    override fun toJson(writer: JsonWriter, value_: CachedMovieRails?) {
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
            this.name("nowPlaying")
            listOfTmdbResultAdapter.toJson(this, value_.nowPlaying)
            this.name("upcoming")
            listOfTmdbResultAdapter.toJson(this, value_.upcoming)
            endObject()
        }
    }
}
