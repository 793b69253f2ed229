/*
 * Converts CloudCatalogDeltaResponse to and from JSON with Moshi. fromJson looks up each key in
 * options by index, reads its value with one of three shared value adapters and clears that key's
 * bit in a mask. Once the object is read, the mask decides between the plain constructor and a
 * default-argument constructor that is found by reflection and cached in constructorRef. toJson
 * writes every property back under the same names, in declaration order. The options indices, the
 * mask bits and the constructor parameter order must stay aligned with one another.
 */
package com.example.tviptv.cloud

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class CloudCatalogDeltaResponseJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<CloudCatalogDeltaResponse>() {
  /**
   * Cached default-argument constructor, looked up on the first fromJson call that lacks a key and
   * reused after that; callers that arrive at the same time on that first call may each look it
   * up.
   */
  @Volatile
  private var constructorRef: Constructor<CloudCatalogDeltaResponse>? = null

  /**
   * A name's index here is its when branch in fromJson and the bit it clears in mask, so adding or
   * reordering a name means updating both.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("ok", "same", "received", "accepted",
      "added", "updated", "unchanged", "removed", "metadataQueued", "jobId", "total", "catalogHash",
      "error", "message")

  private val booleanAdapter: JsonAdapter<Boolean> =
      moshi.adapter(Boolean::class.javaPrimitiveType, emptySet(), "ok")

  /**
   * One Int adapter serves all eight Int properties.
   */
  private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.javaPrimitiveType, emptySet(),
      "received")

  /**
   * Serves jobId, catalogHash, error and message; unlike the other two adapters, its result may be
   * null and is stored as it is.
   */
  private val nullableStringAdapter: JsonAdapter<String?> =
      moshi.adapter(String::class.java, emptySet(), "jobId")

  override fun toString(): String = buildString(47) {
      append("GeneratedJsonAdapter(").append("CloudCatalogDeltaResponse").append(')')
  }

  /**
   * Reads one JSON object: unknown keys are skipped, a JSON null for a non-null property throws,
   * and missing keys end up with the data class defaults.
   */
  override fun fromJson(reader: JsonReader): CloudCatalogDeltaResponse {
    // The locals start at the data class defaults, but on the reflective path the constructor uses
    // its own defaults for any parameter whose bit is still set.
    var ok: Boolean? = false
    var same: Boolean? = false
    var received: Int? = 0
    var accepted: Int? = 0
    var added: Int? = 0
    var updated: Int? = 0
    var unchanged: Int? = 0
    var removed: Int? = 0
    var metadataQueued: Int? = 0
    var total: Int? = 0
    var jobId: String? = null
    var catalogHash: String? = null
    var error: String? = null
    var message: String? = null
    // A set bit marks a parameter that was absent and takes its default value
    var mask = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        -1 -> {
          reader.skipName()
          reader.skipValue()
        }
        0 -> {
          ok = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("ok", "ok", reader)
          // Clears bit 0, and every later branch clears the bit equal to its own index; for
          // example, index 4 (added) ANDs with 0xffffffef, which clears bit 4.
          mask = mask and 0xfffffffe.toInt()
        }
        1 -> {
          same = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("same", "same", reader)
          mask = mask and 0xfffffffd.toInt()
        }
        2 -> {
          received = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("received", "received",
              reader)
          mask = mask and 0xfffffffb.toInt()
        }
        3 -> {
          accepted = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("accepted", "accepted",
              reader)
          mask = mask and 0xfffffff7.toInt()
        }
        4 -> {
          added = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("added", "added", reader)
          mask = mask and 0xffffffef.toInt()
        }
        5 -> {
          updated = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("updated", "updated",
              reader)
          mask = mask and 0xffffffdf.toInt()
        }
        6 -> {
          unchanged = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("unchanged",
              "unchanged", reader)
          mask = mask and 0xffffffbf.toInt()
        }
        7 -> {
          removed = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("removed", "removed",
              reader)
          mask = mask and 0xffffff7f.toInt()
        }
        8 -> {
          metadataQueued = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("metadataQueued",
              "metadataQueued", reader)
          mask = mask and 0xfffffeff.toInt()
        }
        9 -> {
          // There is no null check here: an explicit JSON null is stored and still clears bit 9.
          jobId = nullableStringAdapter.fromJson(reader)
          mask = mask and 0xfffffdff.toInt()
        }
        10 -> {
          total = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("total", "total", reader)
          mask = mask and 0xfffffbff.toInt()
        }
        11 -> {
          catalogHash = nullableStringAdapter.fromJson(reader)
          mask = mask and 0xfffff7ff.toInt()
        }
        12 -> {
          error = nullableStringAdapter.fromJson(reader)
          mask = mask and 0xffffefff.toInt()
        }
        13 -> {
          message = nullableStringAdapter.fromJson(reader)
          mask = mask and 0xffffdfff.toInt()
        }
      }
    }
    reader.endObject()
    // This holds only when all 14 low bits were cleared, meaning every key appeared at least once.
    // For example, {"ok":true,"added":3} clears bits 0 and 4, which leaves 0xffffffee, so the
    // reflective path below runs instead.
    if (mask == 0xffffc000.toInt()) {
      // All parameters with defaults are non-null, we can call the constructor
      return CloudCatalogDeltaResponse(
        ok = ok!!,
        same = same!!,
        received = received!!,
        accepted = accepted!!,
        added = added!!,
        updated = updated!!,
        unchanged = unchanged!!,
        removed = removed!!,
        metadataQueued = metadataQueued!!,
        jobId = jobId,
        total = total!!,
        catalogHash = catalogHash,
        error = error,
        message = message,
      )
    }
    // The default-argument constructor takes the 14 properties in declaration order, followed by
    // the Int mask and a marker parameter.
    @Suppress("UNCHECKED_CAST") val localConstructor: Constructor<CloudCatalogDeltaResponse> =
        this.constructorRef ?:
        CloudCatalogDeltaResponse::class.java.getDeclaredConstructor(Boolean::class.javaPrimitiveType,
        Boolean::class.javaPrimitiveType, Int::class.javaPrimitiveType, Int::class.javaPrimitiveType,
        Int::class.javaPrimitiveType, Int::class.javaPrimitiveType, Int::class.javaPrimitiveType,
        Int::class.javaPrimitiveType, Int::class.javaPrimitiveType, String::class.java,
        Int::class.javaPrimitiveType, String::class.java, String::class.java, String::class.java,
        Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef =
        it }
    // Any argument whose bit in mask is still set is replaced by its declared default; the
    // trailing null fills the marker slot.
    return localConstructor.newInstance(
      ok,
      same,
      received,
      accepted,
      added,
      updated,
      unchanged,
      removed,
      metadataQueued,
      jobId,
      total,
      catalogHash,
      error,
      message,
      mask,
      null,
    )
  }

  /**
   * Writes all 14 properties under the same names used in options; a null value_ throws instead of
   * being written as JSON null.
   */
  override fun toJson(writer: JsonWriter, value_: CloudCatalogDeltaResponse?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("ok")
    booleanAdapter.toJson(writer, value_.ok)
    writer.name("same")
    booleanAdapter.toJson(writer, value_.same)
    writer.name("received")
    intAdapter.toJson(writer, value_.received)
    writer.name("accepted")
    intAdapter.toJson(writer, value_.accepted)
    writer.name("added")
    intAdapter.toJson(writer, value_.added)
    writer.name("updated")
    intAdapter.toJson(writer, value_.updated)
    writer.name("unchanged")
    intAdapter.toJson(writer, value_.unchanged)
    writer.name("removed")
    intAdapter.toJson(writer, value_.removed)
    writer.name("metadataQueued")
    intAdapter.toJson(writer, value_.metadataQueued)
    writer.name("jobId")
    nullableStringAdapter.toJson(writer, value_.jobId)
    writer.name("total")
    intAdapter.toJson(writer, value_.total)
    writer.name("catalogHash")
    nullableStringAdapter.toJson(writer, value_.catalogHash)
    writer.name("error")
    nullableStringAdapter.toJson(writer, value_.error)
    writer.name("message")
    nullableStringAdapter.toJson(writer, value_.message)
    writer.endObject()
  }
}
