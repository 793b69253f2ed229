/*
 * Converts TmdbMeta to and from JSON objects keyed by its ten property names, using Moshi. Reading
 * matches each name against a fixed option table and hands its value to a per-type adapter built
 * once in the constructor. It also records in a bit mask which of the last three properties
 * appeared. That mask decides between calling the constructor directly and calling a cached
 * reflective constructor that fills defaults. Writing emits every property in a fixed order.
 */
package com.example.tviptv.tmdb

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class TmdbMetaJsonAdapter(moshi: Moshi) : JsonAdapter<TmdbMeta>() {
  /**
   * Index order here is the order the when in fromJson matches on, so 0 is tmdbId and 9 is
   * genreIds; reordering these names shifts every branch.
   */
  private val options: JsonReader.Options = JsonReader.Options.of(
      "tmdbId", "title", "year", "rating", "votes", "popularity", "posterUrl", "backdropUrl",
      "overview", "genreIds")

  private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.javaPrimitiveType,
      emptySet(), "tmdbId")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "title")

  /**
   * Boxed Int type, unlike the tmdbId adapter, so a JSON null reads as null for the optional
   * numeric fields.
   */
  private val nullableIntAdapter: JsonAdapter<Int?> = moshi.adapter(Int::class.javaObjectType,
      emptySet(), "year")

  private val nullableDoubleAdapter: JsonAdapter<Double?> =
      moshi.adapter(Double::class.javaObjectType, emptySet(), "rating")

  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      emptySet(), "posterUrl")

  private val nullableListOfIntAdapter: JsonAdapter<List<Int>?> =
      moshi.adapter(Types.newParameterizedType(List::class.java, Int::class.javaObjectType),
      emptySet(), "genreIds")

  /**
   * Caches the reflective default-argument constructor after its first lookup; the volatile write
   * makes it visible to other threads, and a race only repeats the lookup.
   */
  @Volatile
  private var constructorRef: Constructor<TmdbMeta>? = null

  override fun toString(): String = buildString(30) {
      append("GeneratedJsonAdapter(").append("TmdbMeta").append(')') }

  override fun fromJson(reader: JsonReader): TmdbMeta {
    var tmdbId: Int? = null
    var title: String? = null
    var year: Int? = null
    var rating: Double? = null
    var votes: Int? = null
    var popularity: Double? = null
    var posterUrl: String? = null
    var backdropUrl: String? = null
    var overview: String? = null
    var genreIds: List<Int>? = null
    // A set bit tells the synthetic constructor to use the default for the parameter at that
    // position; it starts all ones, and only bits 7, 8 and 9 (backdropUrl, overview, genreIds) are
    // ever cleared.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
            // An explicit JSON null for a required field fails here, while an absent one fails
            // later with missingProperty.
            tmdbId = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("tmdbId", "tmdbId",
                reader)
        }
        1 -> {
            title = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("title", "title",
                reader)
        }
        // These five nullable fields clear no mask bit, so a missing one is passed as null.
        2 -> year = nullableIntAdapter.fromJson(reader)

        3 -> rating = nullableDoubleAdapter.fromJson(reader)

        4 -> votes = nullableIntAdapter.fromJson(reader)

        5 -> popularity = nullableDoubleAdapter.fromJson(reader)

        6 -> posterUrl = nullableStringAdapter.fromJson(reader)

        7 -> {
             backdropUrl = nullableStringAdapter.fromJson(reader)
             // Clears bit 7 (0x80) so the constructor takes the read value, even when it was null.
             mask0 = mask0 and 0xffffff7f.toInt()
        }
        8 -> {
             overview = nullableStringAdapter.fromJson(reader)
             mask0 = mask0 and 0xfffffeff.toInt()
        }
        9 -> {
             genreIds = nullableListOfIntAdapter.fromJson(reader)
             mask0 = mask0 and 0xfffffdff.toInt()
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // Equals 0xfffffc7f only once bits 7 to 9 are all cleared, meaning backdropUrl, overview and
    // genreIds all appeared, so the ordinary constructor can be called.
    if (mask0 == 0xfffffc7f.toInt()) {
      @Suppress("UNCHECKED_CAST")
       return TmdbMeta(
        tmdbId = tmdbId ?: throw Util.missingProperty("tmdbId", "tmdbId", reader),
        title = title ?: throw Util.missingProperty("title", "title", reader),
        year = year,
        rating = rating,
        votes = votes,
        popularity = popularity,
        posterUrl = posterUrl,
        backdropUrl = backdropUrl,
        overview = overview,
        genreIds = genreIds
      )
    } else {
      // Some defaulted property was absent: for example, JSON with backdropUrl but no overview or
      // genreIds leaves mask0 at 0xffffff7f, and bits 8 and 9 make the synthetic constructor fill
      // those two from their defaults.
      @Suppress("UNCHECKED_CAST")
      var localConstructor = constructorRef
      if (localConstructor == null) {
        // The synthetic constructor takes the ten properties, then the int mask and a
        // DefaultConstructorMarker; these types must match TmdbMeta's declaration exactly or the
        // lookup throws NoSuchMethodException.
        localConstructor = TmdbMeta::class.java.getDeclaredConstructor(Int::class.javaPrimitiveType,
            String::class.java, Int::class.javaObjectType, Double::class.javaObjectType,
            Int::class.javaObjectType, Double::class.javaObjectType, String::class.java,
            String::class.java, String::class.java, List::class.java, Int::class.javaPrimitiveType,
            Util.DEFAULT_CONSTRUCTOR_MARKER)
        this.constructorRef = localConstructor
      }
      return localConstructor.newInstance(
          tmdbId ?: throw Util.missingProperty("tmdbId", "tmdbId", reader),
          title ?: throw Util.missingProperty("title", "title", reader),
          year,
          rating,
          votes,
          popularity,
          posterUrl,
          backdropUrl,
          overview,
          genreIds,
          mask0,
          /* DefaultConstructorMarker */ null)
    }
  }

  override fun toJson(writer: JsonWriter, value_: TmdbMeta?) {
    // Null values are only accepted when the adapter is wrapped in nullSafe().
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    // All ten names are written in fixed order, and null properties go through their nullable
    // adapters.
    writer.beginObject()
    writer.name("tmdbId")
    intAdapter.toJson(writer, value_.tmdbId)
    writer.name("title")
    stringAdapter.toJson(writer, value_.title)
    writer.name("year")
    nullableIntAdapter.toJson(writer, value_.year)
    writer.name("rating")
    nullableDoubleAdapter.toJson(writer, value_.rating)
    writer.name("votes")
    nullableIntAdapter.toJson(writer, value_.votes)
    writer.name("popularity")
    nullableDoubleAdapter.toJson(writer, value_.popularity)
    writer.name("posterUrl")
    nullableStringAdapter.toJson(writer, value_.posterUrl)
    writer.name("backdropUrl")
    nullableStringAdapter.toJson(writer, value_.backdropUrl)
    writer.name("overview")
    nullableStringAdapter.toJson(writer, value_.overview)
    writer.name("genreIds")
    nullableListOfIntAdapter.toJson(writer, value_.genreIds)
    writer.endObject()
  }
}
