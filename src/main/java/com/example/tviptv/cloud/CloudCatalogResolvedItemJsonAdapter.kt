/*
 * Converts CloudCatalogResolvedItem to and from JSON with Moshi. fromJson matches each name
 * against a fixed options list, reads the value through a per-type nullable adapter and clears one
 * mask bit per field seen. The mask then picks either the primary constructor or the Kotlin
 * defaults constructor, which is found by reflection once and cached. toJson writes all twenty
 * fields in declaration order. The options list, the when indices, the mask bits, the reflective
 * parameter types and the newInstance arguments all follow the data class's field order.
 */
package com.example.tviptv.cloud

import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class CloudCatalogResolvedItemJsonAdapter(
    moshi: com.squareup.moshi.Moshi,
) : com.squareup.moshi.JsonAdapter<com.example.tviptv.cloud.CloudCatalogResolvedItem>() {
  /**
   * Returns a fixed label, GeneratedJsonAdapter(CloudCatalogResolvedItem), without reading any
   * state.
   */
  public override fun toString(): kotlin.String = buildString {
    append("GeneratedJsonAdapter(").append("CloudCatalogResolvedItem")
    append(')')
  }

  /**
   * selectName returns a name's index in this list, and fromJson branch i clears bit i of the
   * mask; "rating" is index 14, so it clears 0x4000, and inserting a name means renumbering both.
   */
  private val options: com.squareup.moshi.JsonReader.Options = com.squareup.moshi.JsonReader.Options.of("id", "streamKey", "providerStreamId", "categoryId", "type", "providerTitle", "title", "tmdbTitle", "cleanTitle", "year", "providerPoster", "poster", "backdrop", "overview", "rating", "tmdbId", "imdbId", "metadataStatus", "subtitleStatus", "subtitleCount")

  /**
   * One adapter per value type serves every field of that type, here id and tmdbId; the boxed
   * javaObjectType lets JSON null come back as a Kotlin null.
   */
  private val nullableLongAdapter: com.squareup.moshi.JsonAdapter<kotlin.Long?> =
      moshi.adapter(kotlin.Long::class.javaObjectType, emptySet(), "id")

  /**
   * Shared by all fifteen String fields; the name passed is the first field that uses it.
   */
  private val nullableStringAdapter: com.squareup.moshi.JsonAdapter<kotlin.String?> =
      moshi.adapter(kotlin.String::class.java, emptySet(), "streamKey")

  /**
   * Serves year and subtitleCount; rating gets the Double adapter below.
   */
  private val nullableIntAdapter: com.squareup.moshi.JsonAdapter<kotlin.Int?> =
      moshi.adapter(kotlin.Int::class.javaObjectType, emptySet(), "year")

  private val nullableDoubleAdapter: com.squareup.moshi.JsonAdapter<kotlin.Double?> =
      moshi.adapter(kotlin.Double::class.javaObjectType, emptySet(), "rating")

  // Cached synthetic defaults constructor, used when some fields were absent from the JSON.
  @Volatile
  private var constructorRef: Constructor<com.example.tviptv.cloud.CloudCatalogResolvedItem>? = null

  /**
   * Reads one JSON object from the reader's current position; a field absent from the input and a
   * field sent as explicit null both end up null.
   */
  public override fun fromJson(reader: com.squareup.moshi.JsonReader): com.example.tviptv.cloud.CloudCatalogResolvedItem {
    var id: kotlin.Long? = null
    var streamKey: kotlin.String? = null
    var providerStreamId: kotlin.String? = null
    var categoryId: kotlin.String? = null
    var type: kotlin.String? = null
    var providerTitle: kotlin.String? = null
    var title: kotlin.String? = null
    var tmdbTitle: kotlin.String? = null
    var cleanTitle: kotlin.String? = null
    var year: kotlin.Int? = null
    var providerPoster: kotlin.String? = null
    var poster: kotlin.String? = null
    var backdrop: kotlin.String? = null
    var overview: kotlin.String? = null
    var rating: kotlin.Double? = null
    var tmdbId: kotlin.Long? = null
    var imdbId: kotlin.String? = null
    var metadataStatus: kotlin.String? = null
    var subtitleStatus: kotlin.String? = null
    var subtitleCount: kotlin.Int? = null
    // Bit i stays set while field i is missing; -1 starts with all 32 bits set, and only the low
    // 20 are ever cleared.
    var mask0: kotlin.Int = -1
    reader.beginObject()
    while (reader.hasNext()) {
      // An unlisted name yields -1; a repeated name runs its branch again, so the last value wins
      // and its bit stays cleared.
      when (reader.selectName(this.options)) {
        0 -> {
            id = this.nullableLongAdapter.fromJson(reader)
            // 0xfffffffe is ~1, clearing bit 0; each later branch clears the next bit, up to
            // 0xfff7ffff for bit 19.
            mask0 = mask0 and 0xfffffffe.toInt()
        }
        1 -> {
            streamKey = this.nullableStringAdapter.fromJson(reader)
            mask0 = mask0 and 0xfffffffd.toInt()
        }
        2 -> {
            providerStreamId = this.nullableStringAdapter.fromJson(reader)
            mask0 = mask0 and 0xfffffffb.toInt()
        }
        3 -> {
            categoryId = this.nullableStringAdapter.fromJson(reader)
            mask0 = mask0 and 0xfffffff7.toInt()
        }
        4 -> {
            type = this.nullableStringAdapter.fromJson(reader)
            mask0 = mask0 and 0xffffffef.toInt()
        }
        5 -> {
            providerTitle = this.nullableStringAdapter.fromJson(reader)
            mask0 = mask0 and 0xffffffdf.toInt()
        }
        6 -> {
            title = this.nullableStringAdapter.fromJson(reader)
            mask0 = mask0 and 0xffffffbf.toInt()
        }
        7 -> {
            tmdbTitle = this.nullableStringAdapter.fromJson(reader)
            mask0 = mask0 and 0xffffff7f.toInt()
        }
        8 -> {
            cleanTitle = this.nullableStringAdapter.fromJson(reader)
            mask0 = mask0 and 0xfffffeff.toInt()
        }
        9 -> {
            year = this.nullableIntAdapter.fromJson(reader)
            mask0 = mask0 and 0xfffffdff.toInt()
        }
        10 -> {
            providerPoster = this.nullableStringAdapter.fromJson(reader)
            mask0 = mask0 and 0xfffffbff.toInt()
        }
        11 -> {
            poster = this.nullableStringAdapter.fromJson(reader)
            mask0 = mask0 and 0xfffff7ff.toInt()
        }
        12 -> {
            backdrop = this.nullableStringAdapter.fromJson(reader)
            mask0 = mask0 and 0xffffefff.toInt()
        }
        13 -> {
            overview = this.nullableStringAdapter.fromJson(reader)
            mask0 = mask0 and 0xffffdfff.toInt()
        }
        14 -> {
            rating = this.nullableDoubleAdapter.fromJson(reader)
            // The bit is cleared after any read, so rating counts as present even when its JSON
            // value was null.
            mask0 = mask0 and 0xffffbfff.toInt()
        }
        15 -> {
            tmdbId = this.nullableLongAdapter.fromJson(reader)
            mask0 = mask0 and 0xffff7fff.toInt()
        }
        16 -> {
            imdbId = this.nullableStringAdapter.fromJson(reader)
            mask0 = mask0 and 0xfffeffff.toInt()
        }
        17 -> {
            metadataStatus = this.nullableStringAdapter.fromJson(reader)
            mask0 = mask0 and 0xfffdffff.toInt()
        }
        18 -> {
            subtitleStatus = this.nullableStringAdapter.fromJson(reader)
            mask0 = mask0 and 0xfffbffff.toInt()
        }
        19 -> {
            subtitleCount = this.nullableIntAdapter.fromJson(reader)
            mask0 = mask0 and 0xfff7ffff.toInt()
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          // Following skipName with skipValue moves past the whole value, nested objects or arrays
          // included, before the next hasNext.
          reader.skipValue()
        }
      }
    }
    // Consuming the closing brace leaves the reader positioned after this object, ready for
    // whatever follows it.
    reader.endObject()
    // Equal only when all twenty low bits were cleared, meaning every field appeared; JSON holding
    // just id and title leaves mask0 at 0xffffffbe and takes the else branch.
    if (mask0 == 0xfff00000.toInt()) {
      return com.example.tviptv.cloud.CloudCatalogResolvedItem(
          id = id,
          streamKey = streamKey,
          providerStreamId = providerStreamId,
          categoryId = categoryId,
          type = type,
          providerTitle = providerTitle,
          title = title,
          tmdbTitle = tmdbTitle,
          cleanTitle = cleanTitle,
          year = year,
          providerPoster = providerPoster,
          poster = poster,
          backdrop = backdrop,
          overview = overview,
          rating = rating,
          tmdbId = tmdbId,
          imdbId = imdbId,
          metadataStatus = metadataStatus,
          subtitleStatus = subtitleStatus,
          subtitleCount = subtitleCount,
      )
    } else {
      // The defaults constructor takes the twenty fields, an int mask and a marker; it is looked
      // up once into constructorRef, though threads racing here may each look it up.
      @Suppress("UNCHECKED_CAST")
      val localConstructor: Constructor<com.example.tviptv.cloud.CloudCatalogResolvedItem> =
          this.constructorRef ?: com.example.tviptv.cloud.CloudCatalogResolvedItem::class.java.getDeclaredConstructor(
              kotlin.Long::class.javaObjectType,
              kotlin.String::class.java,
              kotlin.String::class.java,
              kotlin.String::class.java,
              kotlin.String::class.java,
              kotlin.String::class.java,
              kotlin.String::class.java,
              kotlin.String::class.java,
              kotlin.String::class.java,
              kotlin.Int::class.javaObjectType,
              kotlin.String::class.java,
              kotlin.String::class.java,
              kotlin.String::class.java,
              kotlin.String::class.java,
              kotlin.Double::class.javaObjectType,
              kotlin.Long::class.javaObjectType,
              kotlin.String::class.java,
              kotlin.String::class.java,
              kotlin.String::class.java,
              kotlin.Int::class.javaObjectType,
              kotlin.Int::class.javaPrimitiveType,
              Util.DEFAULT_CONSTRUCTOR_MARKER,
          ).also { this.constructorRef = it }
      // Each parameter whose mask bit is still set takes its declared default, and null fills the
      // marker slot.
      return localConstructor.newInstance(
          id,
          streamKey,
          providerStreamId,
          categoryId,
          type,
          providerTitle,
          title,
          tmdbTitle,
          cleanTitle,
          year,
          providerPoster,
          poster,
          backdrop,
          overview,
          rating,
          tmdbId,
          imdbId,
          metadataStatus,
          subtitleStatus,
          subtitleCount,
          mask0,
          null,
      )
    }
  }

  /**
   * Writes every field as one object, using the same names as the options list so fromJson can
   * read the output back.
   */
  public override fun toJson(writer: com.squareup.moshi.JsonWriter, value_:
      com.example.tviptv.cloud.CloudCatalogResolvedItem?) {
    // Rejects a null item instead of writing JSON null; a nullSafe() wrapper handles null before
    // this method runs.
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    // Null fields still pass through their nullable adapters, so whether they appear in the output
    // depends on the writer's serializeNulls setting.
    writer.beginObject()
    writer.name("id")
    this.nullableLongAdapter.toJson(writer, value_.id)
    writer.name("streamKey")
    this.nullableStringAdapter.toJson(writer, value_.streamKey)
    writer.name("providerStreamId")
    this.nullableStringAdapter.toJson(writer, value_.providerStreamId)
    writer.name("categoryId")
    this.nullableStringAdapter.toJson(writer, value_.categoryId)
    writer.name("type")
    this.nullableStringAdapter.toJson(writer, value_.type)
    writer.name("providerTitle")
    this.nullableStringAdapter.toJson(writer, value_.providerTitle)
    writer.name("title")
    this.nullableStringAdapter.toJson(writer, value_.title)
    writer.name("tmdbTitle")
    this.nullableStringAdapter.toJson(writer, value_.tmdbTitle)
    writer.name("cleanTitle")
    this.nullableStringAdapter.toJson(writer, value_.cleanTitle)
    writer.name("year")
    this.nullableIntAdapter.toJson(writer, value_.year)
    writer.name("providerPoster")
    this.nullableStringAdapter.toJson(writer, value_.providerPoster)
    writer.name("poster")
    this.nullableStringAdapter.toJson(writer, value_.poster)
    writer.name("backdrop")
    this.nullableStringAdapter.toJson(writer, value_.backdrop)
    writer.name("overview")
    this.nullableStringAdapter.toJson(writer, value_.overview)
    writer.name("rating")
    this.nullableDoubleAdapter.toJson(writer, value_.rating)
    writer.name("tmdbId")
    this.nullableLongAdapter.toJson(writer, value_.tmdbId)
    writer.name("imdbId")
    this.nullableStringAdapter.toJson(writer, value_.imdbId)
    writer.name("metadataStatus")
    this.nullableStringAdapter.toJson(writer, value_.metadataStatus)
    writer.name("subtitleStatus")
    this.nullableStringAdapter.toJson(writer, value_.subtitleStatus)
    writer.name("subtitleCount")
    this.nullableIntAdapter.toJson(writer, value_.subtitleCount)
    writer.endObject()
  }
}
