/*
 * Converts AudioSelection to and from a JSON object with the fields language and lastUsedMs,
 * passing each value to Moshi's String and Long adapters. Reading accepts the fields in any order
 * and skips unknown names. It builds the object only after the closing brace and fails if either
 * field is missing or explicitly null.
 */
package com.example.tviptv.player

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class AudioSelectionJsonAdapter(moshi: Moshi) : JsonAdapter<AudioSelection>() {
  /**
   * selectName returns the index of the matched name in this list (0 for language, 1 for
   * lastUsedMs), or -1 for any other name.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("language", "lastUsedMs")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "language")

  private val longAdapter: JsonAdapter<Long> = moshi.adapter(Long::class.javaPrimitiveType,
      kotlin.collections.emptySet(), "lastUsedMs")

  override fun toJson(writer: JsonWriter, value_: AudioSelection?) {
    if (value_ == null) {
      // Null values are rejected, so callers that must write null have to wrap this adapter with
      // nullSafe().
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }

    writer.beginObject()
    writer.name("language")
    stringAdapter.toJson(writer, value_.language)
    writer.name("lastUsedMs")
    longAdapter.toJson(writer, value_.lastUsedMs)
    writer.endObject()
  }

  override fun fromJson(reader: JsonReader): AudioSelection {
    var language: String? = null
    var lastUsedMs: Long? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> language = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("language",
            "language", reader)

        1 -> lastUsedMs = longAdapter.fromJson(reader) ?: throw Util.unexpectedNull("lastUsedMs",
            "lastUsedMs", reader)

        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // Both locals start as null, so a null here means the field never appeared in the object.
    return AudioSelection(
        language = language ?: throw Util.missingProperty("language", "language", reader),
        lastUsedMs = lastUsedMs ?: throw Util.missingProperty("lastUsedMs", "lastUsedMs", reader)
    )
  }

  override fun toString(): String = buildString(36) {
      append("GeneratedJsonAdapter(").append("AudioSelection").append(')')
    }
}
