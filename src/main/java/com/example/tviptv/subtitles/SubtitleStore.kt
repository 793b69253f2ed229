/*
 * Keeps one subtitle selection per content key, stored as a single JSON-encoded map in the app's
 * preferences DataStore and converted with Moshi. Reads go through mapFlow, which turns a missing
 * or unreadable value into an empty map, so callers never see a parse error. Each write runs its
 * read-modify-write inside one DataStore edit block: it decodes the stored map, copies it, changes
 * the copy and encodes it back. getValid and removeMissingFiles check each selection's local path
 * through localFile and drop entries that no longer point at a usable file.
 */
package com.example.tviptv.subtitles

import android.content.Context
import android.net.Uri
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import com.example.tviptv.AppPrefs
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import java.io.File
import java.util.Locale
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

object SubtitleStore {

  /**
   * The whole map lives under this one key, so every change rewrites the full JSON string.
   */
  private val KEY_MAP = stringPreferencesKey("sub_map_json")

  private val moshi: Moshi = Moshi.Builder()
    .add(KotlinJsonAdapterFactory())
    .build()

  private val mapType = Types.newParameterizedType(
    Map::class.java,
    String::class.java,
    SubtitleSelection::class.java
  )

  private val adapter: JsonAdapter<Map<String, SubtitleSelection>> = moshi.adapter(mapType)

  /**
   * Emits again after every preferences change, not only when this key changes.
   */
  fun mapFlow(ctx: Context): Flow<Map<String, SubtitleSelection>> {
    return AppPrefs.dataStore(ctx).data.map { prefs ->
      runCatching { adapter.fromJson(prefs[KEY_MAP] ?: "") }.getOrNull()
        ?: emptyMap()
    }
  }

  suspend fun get(ctx: Context, contentKey: String): SubtitleSelection? {
    val map = mapFlow(ctx).first()
    return map[contentKey]
  }

  /**
   * A selection whose path does not resolve to a file, or whose file is empty, is deleted from the
   * store before null is returned.
   */
  suspend fun getValid(ctx: Context, contentKey: String): SubtitleSelection? {
    val sel = get(ctx, contentKey) ?: return null
    val f = localFile(sel.localPath)
    return if (f != null && f.isFile && f.length() > 0L) {
      sel
    } else {
      remove(ctx, contentKey)
      null
    }
  }

  suspend fun put(ctx: Context, contentKey: String, sel: SubtitleSelection) {
    AppPrefs.dataStore(ctx).edit { prefs ->
      val stored = runCatching { adapter.fromJson(prefs[KEY_MAP] ?: "") }.getOrNull()
        ?: emptyMap()
      // The change is made on a HashMap copy of the decoded map, and the copy is what gets encoded
      // back.
      val current = HashMap(stored)
      current[contentKey] = sel
      prefs[KEY_MAP] = adapter.toJson(current)
    }
  }

  suspend fun remove(ctx: Context, contentKey: String) {
    AppPrefs.dataStore(ctx).edit { prefs ->
      val stored = runCatching { adapter.fromJson(prefs[KEY_MAP] ?: "") }.getOrNull()
        ?: emptyMap()
      val current = HashMap(stored)
      current.remove(contentKey)
      prefs[KEY_MAP] = adapter.toJson(current)
    }
  }

  /** Marca a mídia como usada recentemente. */
  suspend fun touch(ctx: Context, contentKey: String) {
    AppPrefs.dataStore(ctx).edit { prefs ->
      val stored = runCatching { adapter.fromJson(prefs[KEY_MAP] ?: "") }.getOrNull() ?: emptyMap()
      // An unknown key leaves the preferences untouched, and no file timestamp is updated.
      val sel = stored[contentKey] ?: return@edit
      val current = HashMap(stored)
      current[contentKey] = sel.copy(touchedAtMs = System.currentTimeMillis())
      prefs[KEY_MAP] = adapter.toJson(current)
      localFile(sel.localPath)?.setLastModified(System.currentTimeMillis())
    }
  }

  suspend fun updateDelay(ctx: Context, contentKey: String, delayMs: Long) {
    AppPrefs.dataStore(ctx).edit { prefs ->
      val stored = runCatching { adapter.fromJson(prefs[KEY_MAP] ?: "") }.getOrNull() ?: emptyMap()
      val sel = stored[contentKey] ?: return@edit
      val current = HashMap(stored)
      // Clamps to ±5 minutes; for example, 400000 is stored as 300000.
      current[contentKey] = sel.copy(delayMs = delayMs.coerceIn(-300_000L, 300_000L), touchedAtMs = System.currentTimeMillis())
      prefs[KEY_MAP] = adapter.toJson(current)
    }
  }

  suspend fun clear(ctx: Context) {
    AppPrefs.dataStore(ctx).edit { it.remove(KEY_MAP) }
  }

  /** Remove seleções cujo arquivo local não existe mais. */
  suspend fun removeMissingFiles(ctx: Context) {
    // Works on a snapshot, and each removal is a separate edit.
    val current = mapFlow(ctx).first()
    for ((key, sel) in current) {
      val f = localFile(sel.localPath)
      if (f == null || !f.exists()) {
        remove(ctx, key)
      }
    }
  }

  private fun localFile(value: String): File? {
    val uri = runCatching { Uri.parse(value) }.getOrNull()
    return when (uri?.scheme?.lowercase(Locale.ROOT)) {
      "file" -> uri?.path?.let(::File)
      null, "" -> File(value)
      // "content" (SAF) - não é possível validar com File.
      else -> null
    }
  }
}
