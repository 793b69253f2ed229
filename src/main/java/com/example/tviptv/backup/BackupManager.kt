/*
 * Packs the app's settings, EPG channel mappings, selected SharedPreferences XML files and
 * subtitle files into one ZIP, and restores them from such a ZIP. Export takes one DataStore
 * snapshot, drops credential keys, and writes each value as a type-tagged PrefItem into
 * prefs.json. Import reads every accepted entry into memory under entry-count and size caps before
 * writing anything. It then writes DataStore, then subtitles, then SharedPreferences files, and
 * last replaces the EPG mappings in one Room transaction. Both entry points are suspend functions
 * that run on Dispatchers.IO.
 */
package com.example.tviptv.backup

import android.content.Context
import android.net.Uri
import android.util.Log
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.doublePreferencesKey
import androidx.datastore.preferences.core.floatPreferencesKey
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.core.stringSetPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.room.withTransaction
import com.example.tviptv.AppPrefs
import com.example.tviptv.R
import com.example.tviptv.epg.EpgDatabase
import com.example.tviptv.epg.EpgMappingEntity
import com.example.tviptv.localization.uiText
import com.example.tviptv.profiles.UserProfile
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.InputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext

/**
 * BackupManager – exportTo / importFrom, ZIP pakiranje.
 */
object BackupManager {

    private const val TAG = "TvIptvBackup"
    private const val ZIP_PREFS      = "prefs.json"
    private const val ZIP_EPG_MAPPINGS = "epg_mappings.json"
    private const val ZIP_SUBS_DIR   = "subtitles/"
    private const val ZIP_SHARED_PREFS_DIR = "shared_prefs/"
    private const val FAZA3_LISTS_PREF_FILE = "faza3_user_lists_v1.xml"
    private const val FAZA3_USAGE_PREF_FILE = "faza3_usage_stats_v1.xml"
    private const val FAZA3_PLAYER_PREF_FILE = "faza3_player_prefs_v1.xml"
    private const val FAZA3_NAME_PREF_FILE = "faza3_custom_names_v1.xml"
    private const val FAZA3_SUBTITLE_PREF_FILE = "faza3_subtitle_prefs_v1.xml"
    private const val WATCH_PREF_FILE = "delta_watch_state.xml"
    private const val RENAME_PREF_FILE = "delta_custom_names.xml"
    private const val CONTENT_LOCK_PREF_FILE = "delta_content_locks_v1.xml"
    private const val TRACK_SELECTION_PREF_FILE = "playback_track_selection_v1.xml"
    private const val PLAYER_RUNTIME_PREF_FILE = "delta_player_runtime_v1.xml"
    private const val TV_CUSTOM_CATEGORY_PREF_FILE = "tv_custom_categories_v1.xml"
    /**
     * Counts every ZIP entry read on import, including directories and entries that are skipped.
     */
    private const val MAX_IMPORT_ENTRIES = 2000
    /**
     * Per-entry cap enforced by readLimited while an entry is read, before its bytes are kept.
     */
    private const val MAX_IMPORT_ENTRY_BYTES = 8 * 1024 * 1024
    /**
     * Cap on the sum of kept entry sizes, checked after each file entry. Skipped shared_prefs
     * entries do not count toward it.
     */
    private const val MAX_IMPORT_TOTAL_BYTES = 128 * 1024 * 1024

    // IPTV pristup (Xtream), subtitle i TMDb ključevi se ne izvoze niti vraćaju iz backup-a;
    // podešavaju se ručno u aplikaciji.
    private val SENSITIVE_PREF_NAMES = setOf(
        "xtream_base", "xtream_user", "xtream_pass", "osub_api_key",
        "osub_user", "osub_pass", "tmdb_api_key"
    )

    /**
     * The same whitelist chooses which XML files export writes and which shared_prefs entries
     * import accepts. Any other file name in the ZIP is never read.
     */
    private val LOCAL_PREF_BACKUP_FILES = setOf(
        RENAME_PREF_FILE,
        WATCH_PREF_FILE,
        FAZA3_NAME_PREF_FILE,
        FAZA3_LISTS_PREF_FILE,
        FAZA3_USAGE_PREF_FILE,
        FAZA3_PLAYER_PREF_FILE,
        FAZA3_SUBTITLE_PREF_FILE,
        CONTENT_LOCK_PREF_FILE,
        TRACK_SELECTION_PREF_FILE,
        PLAYER_RUNTIME_PREF_FILE,
        TV_CUSTOM_CATEGORY_PREF_FILE
    )

    // ── Moshi ────────────────────────────────────────────────────────────────

    data class PrefItem(
        val name: String,
        val type: String,   // string | int | bool | long | float | double | string_set
        val value: Any?
    )

    /**
     * The reflection adapter factory lets Moshi map Kotlin data classes such as PrefItem,
     * UserProfile and EpgMappingEntity.
     */
    private val moshi = Moshi.Builder()
        .add(KotlinJsonAdapterFactory())
        .build()

    private val listType = Types.newParameterizedType(
        MutableList::class.java,
        PrefItem::class.java
    )
    /**
     * Moshi decodes a JSON number held in the Any? value field as a Double. That is why import
     * converts int, long and float values back from Double.
     */
    private val adapter = moshi.adapter<List<PrefItem>>(listType)
    private val profileListType = Types.newParameterizedType(MutableList::class.java, UserProfile::class.java)
    /**
     * Used only by sanitizeProfiles to parse and rewrite the profiles_json value.
     */
    private val profileAdapter  = moshi.adapter<List<UserProfile>>(profileListType)
    private val epgMappingListType = Types.newParameterizedType(MutableList::class.java, EpgMappingEntity::class.java)
    /**
     * Serialises the mapping rows on export and parses them back on import.
     */
    private val epgMappingAdapter = moshi.adapter<List<EpgMappingEntity>>(epgMappingListType)

    // ── Export → ZIP ──────────────────────────────────────────────────────────

    /**
     * Kreira ZIP backup u outUri.
     * Sadrži: prefs.json, epg_mappings.json, shared_prefs/... i subtitles/...
     */
    @Suppress("UNCHECKED_CAST")
    suspend fun exportTo(ctx: Context, outUri: Uri): Unit = withContext(Dispatchers.IO) {
        // 1. Prikupi DataStore
        val prefs = AppPrefs.dataStore(ctx).data.first()
        // Filters by key name, so a sensitive name is dropped whatever its stored type.
        val exportable = prefs.asMap().filterKeys { it.name !in SENSITIVE_PREF_NAMES }
        // Each value gets a type tag that import uses to choose the preference key type. A Set
        // keeps only its String members. Any other type is tagged string and keeps its raw value.
        val items = exportable.map { (key, value) ->
            val (type, serialised) = when (value) {
                is String  -> "string"     to value
                is Int     -> "int"        to value
                is Long    -> "long"       to value
                is Boolean -> "bool"       to value
                is Float   -> "float"      to value
                is Double  -> "double"     to value
                is Set<*>  -> "string_set" to value.filterIsInstance<String>()
                else       -> "string"     to value
            }
            // Only the profiles_json string is rewritten, with every profile's pin set to null.
            // For example, [{...,"pin":"1234"}] is exported with a null pin.
            PrefItem(key.name, type, if (key.name == "profiles_json" && serialised is String) sanitizeProfiles(serialised) else serialised)
        }
        // The whole preference list becomes one JSON string in memory before the output stream is
        // opened.
        val jsonStr = adapter.toJson(items)

        // 2. Pakiraj u ZIP
        ctx.contentResolver.openOutputStream(outUri)?.use { os ->
            ZipOutputStream(BufferedOutputStream(os)).use { zip ->
                // prefs.json
                zip.putNextEntry(ZipEntry(ZIP_PREFS))
                // Both toByteArray here and String(bytes) on import use the platform default
                // charset.
                zip.write(jsonStr.toByteArray())
                zip.closeEntry()

                // EPG mapiranja ulaze u backup; restore ih zamjenjuje ako postoje u ZIP-u.
                val epgMappings = EpgDatabase.get(ctx).mappingDao().all()
                // This entry is always written, even when the table is empty ("[]"). Import treats
                // "[]" as non-blank, so restoring such a backup clears all existing mappings.
                zip.putNextEntry(ZipEntry(ZIP_EPG_MAPPINGS))
                zip.write(epgMappingAdapter.toJson(epgMappings).toByteArray())
                zip.closeEntry()

                // Lokalni SharedPreferences fajlovi (custom nazivi, stanje gledanja, liste,
                // blokade i player postavke).
                LOCAL_PREF_BACKUP_FILES.forEach { fileName ->
                    val f = File(sharedPrefsDir(ctx), fileName)
                    // Whitelisted files that do not exist on this device are left out of the ZIP.
                    if (f.exists() && f.isFile) {
                        zip.putNextEntry(ZipEntry(ZIP_SHARED_PREFS_DIR + fileName))
                        // copyTo writes into the open entry without closing the ZIP stream.
                        // closeEntry then ends the entry.
                        f.inputStream().use { input -> input.copyTo(zip) }
                        zip.closeEntry()
                    }
                }

                // Subtitle fajlovi iz filesDir/subtitles i cacheDir/subtitles; iste ZIP putanje
                // se upisuju samo jednom.
                val subDirs = listOf(
                    File(ctx.filesDir, "subtitles"),
                    File(ctx.cacheDir, "subtitles")
                ).distinct()
                // filesDir is walked first, so when both folders hold the same relative path, the
                // filesDir copy is the one exported.
                val exportedSubtitlePaths = HashSet<String>()
                subDirs.forEach { dir ->
                    if (!dir.exists() || !dir.isDirectory) return@forEach
                    dir.walkTopDown().forEach { f ->
                        if (f.isFile) {
                            // Path inside the walked folder with forward slashes. For example,
                            // filesDir/subtitles/en/a.srt becomes subtitles/en/a.srt.
                            val rel = f.relativeTo(dir).path.replace('\\','/')
                            val zipPath = ZIP_SUBS_DIR + rel
                            // add returns false for a zip path already written, so a second file
                            // with that path is skipped.
                            if (exportedSubtitlePaths.add(zipPath)) {
                                zip.putNextEntry(ZipEntry(zipPath))
                                f.inputStream().use { it.copyTo(zip) }
                                zip.closeEntry()
                            }
                        }
                    }
                }
            }
        } ?: error(uiText(ctx, R.string.runtime_backup_output_stream_failed))
    }

    // ── Import ← ZIP ──────────────────────────────────────────────────────────

    suspend fun importFrom(ctx: Context, inUri: Uri): Unit = withContext(Dispatchers.IO) {
        // Closed by the use block on the ZipInputStream that wraps it.
        val istream = ctx.contentResolver.openInputStream(inUri)
            ?: error(uiText(ctx, R.string.runtime_backup_input_stream_failed))

        // Stays null when the ZIP has no prefs.json, and then DataStore keys are left as they are.
        // If prefs.json appears more than once, the last copy wins.
        var prefsJson: String? = null
        var epgMappingsJson: String? = null
        val subtitleFiles = mutableListOf<Pair<String, ByteArray>>()
        val localSharedPrefsFiles = mutableListOf<Pair<String, ByteArray>>()
        var entryCount = 0
        var totalBytes = 0

        ZipInputStream(BufferedInputStream(istream)).use { zip ->
            var entry = zip.nextEntry
            while (entry != null) {
                // Checked before the entry is read, so the 2001st entry fails the import while
                // nothing has been written yet.
                entryCount++
                require(entryCount <= MAX_IMPORT_ENTRIES) { uiText(ctx, R.string.runtime_backup_too_many_files) }
                // A null name falls back to "", which matches no branch, so the entry is skipped.
                val name = entry.name ?: ""
                if (!entry.isDirectory) {
                    when {
                        name == ZIP_PREFS -> {
                            val bytes = readLimited(ctx, zip, MAX_IMPORT_ENTRY_BYTES)
                            totalBytes += bytes.size
                            prefsJson = String(bytes)
                        }
                        name == ZIP_EPG_MAPPINGS -> {
                            val bytes = readLimited(ctx, zip, MAX_IMPORT_ENTRY_BYTES)
                            totalBytes += bytes.size
                            epgMappingsJson = String(bytes)
                        }
                        // Subtitle paths are kept as given here. They are reduced to a safe base
                        // name only when written.
                        name.startsWith(ZIP_SUBS_DIR) -> {
                            val subName = name.removePrefix(ZIP_SUBS_DIR)
                            val bytes = readLimited(ctx, zip, MAX_IMPORT_ENTRY_BYTES)
                            totalBytes += bytes.size
                            subtitleFiles.add(subName to bytes)
                        }
                        name.startsWith(ZIP_SHARED_PREFS_DIR) -> {
                            val fileName = name.removePrefix(ZIP_SHARED_PREFS_DIR)
                            // Names outside the whitelist are not read. closeEntry below skips
                            // their data.
                            if (fileName in LOCAL_PREF_BACKUP_FILES) {
                                val bytes = readLimited(ctx, zip, MAX_IMPORT_ENTRY_BYTES)
                                totalBytes += bytes.size
                                localSharedPrefsFiles.add(fileName to bytes)
                            }
                        }
                    }
                    // Runs after each file entry has been read, so one oversized backup fails
                    // before any restore step.
                    require(totalBytes <= MAX_IMPORT_TOTAL_BYTES) { uiText(ctx, R.string.runtime_backup_too_large) }
                }
                // Skips any unread data of the current entry, such as ignored names or
                // directories, so nextEntry starts at the next header.
                zip.closeEntry()
                entry = zip.nextEntry
            }
        }

        // Restoraj DataStore
        // Prefs JSON that can't be parsed fails the import before anything is written.
        val itemsList = if (prefsJson != null) {
            // A JSON literal null parses to null and restores nothing.
            adapter.fromJson(prefsJson) ?: emptyList<PrefItem>()
        } else {
            emptyList()
        }
        // All items are written in one edit, and keys absent from the backup keep their current
        // values.
        AppPrefs.dataStore(ctx).edit { store ->
            for (item in itemsList) {
                // Checked again on import, so a hand-made ZIP cannot set credentials or API keys.
                if (item.name in SENSITIVE_PREF_NAMES) continue // nikad ne importuj credentials/API ključeve
                try {
                    // For int, long and float, a Double is converted and a native value is used as
                    // is. Anything else falls back to zero; for example, 30.0 restores as 30 and
                    // "abc" restores as 0.
                    when (item.type) {
                        "string"     -> store[stringPreferencesKey(item.name)]    = item.value as? String ?: ""
                        "int"        -> store[intPreferencesKey(item.name)]       = (item.value as? Double)?.toInt() ?: (item.value as? Int) ?: 0
                        "bool"       -> store[booleanPreferencesKey(item.name)]   = item.value as? Boolean ?: false
                        "long"       -> store[longPreferencesKey(item.name)]      = (item.value as? Double)?.toLong() ?: (item.value as? Long) ?: 0L
                        "float"      -> store[floatPreferencesKey(item.name)]     = (item.value as? Double)?.toFloat() ?: (item.value as? Float) ?: 0f
                        "double"     -> store[doublePreferencesKey(item.name)]    = item.value as? Double ?: 0.0
                        "string_set" -> {
                            // Duplicate strings in the list collapse into one set member, and
                            // non-string members are dropped.
                            val lst = (item.value as? List<*>)?.filterIsInstance<String>() ?: emptyList()
                            store[stringSetPreferencesKey(item.name)] = lst.toSet()
                        }
                        else         -> store[stringPreferencesKey(item.name)]    = item.value as? String ?: ""
                    }
                } catch (e: Throwable) {
                    // A failing item is logged and skipped, and the remaining items are still
                    // restored.
                    Log.w(TAG, "Failed restoring pref ${item.name}", e)
                }
            }
        }

        // Raspakuj podržane subtitle backup putanje u internalni subtitle folder.
        // Čuvamo samo basename da ZIP ne može vratiti fajlove izvan podržanog foldera.
        val subDir = File(ctx.filesDir, "subtitles")
        subDir.mkdirs()
        subtitleFiles.forEach { (name, data) ->
            val safe = name.substringAfterLast('/').replace(Regex("[^a-zA-Z0-9._-]"), "_").take(120)
            // Write errors are swallowed, so one bad subtitle does not stop the rest of the
            // restore.
            if (safe.isNotBlank()) File(subDir, safe).runCatching { writeBytes(data) }
        }

        // Restoraj lokalne SharedPreferences backup fajlove (samo poznata imena fajlova).
        val targetPrefsDir = sharedPrefsDir(ctx)
        targetPrefsDir.mkdirs()
        localSharedPrefsFiles.forEach { (fileName, data) ->
            if (fileName in LOCAL_PREF_BACKUP_FILES) {
                val target = File(targetPrefsDir, fileName)
                // Replaces the whole XML file with the backup bytes. A write failure is ignored.
                runCatching { target.writeBytes(data) }
            }
        }

        // Existing mappings are replaced only when the ZIP holds a non-blank epg_mappings.json. If
        // that JSON fails to parse, the import fails here and the existing mappings stay.
        epgMappingsJson?.takeIf { it.isNotBlank() }?.let { json ->
            val mappings = epgMappingAdapter.fromJson(json) ?: emptyList()
            val db = EpgDatabase.get(ctx)
            // Clearing and re-inserting inside one transaction means a failure partway leaves the
            // previous mappings in place.
            db.withTransaction {
                val dao = db.mappingDao()
                dao.clearAll()
                mappings.forEach { dao.upsert(it) }
            }
        }

    }

    /**
     * Builds the path from the app data directory plus the shared_prefs folder name, and is used
     * for both export and import.
     */
    private fun sharedPrefsDir(ctx: Context): File = File(ctx.applicationInfo.dataDir, "shared_prefs")

    private fun readLimited(ctx: Context, input: InputStream, maxBytes: Int): ByteArray {
        // Starts with 32768 bytes of capacity (the smaller of the cap and 32768) and grows as data
        // arrives.
        val output = ByteArrayOutputStream(minOf(maxBytes, 32768))
        val buffer = ByteArray(16384)
        var total = 0
        while (true) {
            // On a ZipInputStream, read returns -1 at the end of the current entry, not the end of
            // the archive.
            val count = input.read(buffer)
            if (count < 0) break
            total += count
            // Checked before the chunk is stored, so an entry one byte over the cap fails without
            // buffering that chunk.
            require(total <= maxBytes) { uiText(ctx, R.string.runtime_backup_entry_too_large) }
            output.write(buffer, 0, count)
        }
        return output.toByteArray()
    }


    private fun sanitizeProfiles(json: String): String {
        // A profiles_json value that cannot be parsed, or that parses to null, is exported as
        // "[]". In that case the backup holds no profiles.
        val profiles = runCatching { profileAdapter.fromJson(json) }.getOrNull() ?: return "[]"
        return profileAdapter.toJson(profiles.map { it.copy(pin = null) })
    }

}
