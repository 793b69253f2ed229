/*
 * Reads and writes ShortEpgResponse as a JSON object with the single key epg_listings, handing the
 * list itself to a list adapter obtained from Moshi. While reading, a bit mask records whether the
 * field appeared. If it did, the data class constructor is called directly. Otherwise a reflective
 * defaults constructor is looked up once, cached in a volatile field, and supplies the empty-list
 * default.
 */
package com.example.tviptv.xtream

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

internal class ShortEpgResponseJsonAdapter(
  moshi: Moshi
) : JsonAdapter<ShortEpgResponse>() {
  private val options: JsonReader.Options = JsonReader.Options.of("epg_listings")

  private val listOfEpgListingAdapter: JsonAdapter<List<EpgListing>> =
      moshi.adapter(Types.newParameterizedType(List::class.java, EpgListing::class.java),
      emptySet(), "listings")

  @Volatile
  private var constructorRef: Constructor<ShortEpgResponse>? = null

  override fun toString(): String = buildString(38) {
      append("GeneratedJsonAdapter(").append("ShortEpgResponse").append(')') }

  override fun fromJson(reader: JsonReader): ShortEpgResponse {
    var listings: List<EpgListing>? = null
    // Bit 0 set means listings still needs its default, and clearing it to -2 marks the field as
    // read.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          // An explicit JSON null throws here instead of falling back to the default.
          listings = listOfEpgListingAdapter.fromJson(reader) ?: throw Util.unexpectedNull("listings",
              "epg_listings", reader)
          mask0 = 0xfffffffe.toInt()
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    if (mask0 == 0xfffffffe.toInt()) {
      // All parameters with defaults are set, invoke the constructor directly
      return ShortEpgResponse(
        listings = listings!!
      )
    } else {
      // Reflectively invoke the synthetic defaults constructor
      @Suppress("UNCHECKED_CAST")
      val localConstructor = this.constructorRef ?:
          ShortEpgResponse::class.java.getDeclaredConstructor(List::class.java, Int::class.javaPrimitiveType,
          Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
      // With mask -1 the synthetic constructor replaces the passed null listings with its default,
      // and the trailing null fills the marker parameter.
      return localConstructor.newInstance(
          listings,
          mask0,
          null
      )
    }
  }

  override fun toJson(writer: JsonWriter, value_: ShortEpgResponse?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("epg_listings")
    listOfEpgListingAdapter.toJson(writer, value_.listings)
    writer.endObject()
  }
}
