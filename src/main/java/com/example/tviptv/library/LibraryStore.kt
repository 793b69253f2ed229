/*
 * Keeps three newest-first lists in the app's preferences DataStore as JSON strings: favourites,
 * recently opened items and continue-watching entries. Each write runs inside one DataStore edit,
 * so reading the current list, changing it and writing it back happen as one transaction. Readers
 * observe the lists as flows; a stored string that fails to parse reads as an empty list, and the
 * next write replaces it. Favourites and recents are unique by item key, continue entries by entry
 * key.
 */
package com.example.tviptv.library

import android.content.Context
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import com.example.tviptv.AppPrefs
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

/**
 * Favourites, recently opened titles and continue-watching positions, newest first, kept as JSON
 * in AppPrefs (so backups carry them).
 */
object LibraryStore {
    /**
     * Each list lives under its own string key as a JSON array; renaming a key leaves the data
     * stored under the old name unread.
     */
    private val KEY_FAVORITES = stringPreferencesKey("library_favorites_json")
    private val KEY_RECENT = stringPreferencesKey("library_recent_json")
    private val KEY_CONTINUE = stringPreferencesKey("library_continue_json")

    /**
     * The caps are applied after the new entry is put in front, so the oldest entries drop off the
     * end; favourites have no cap.
     */
    private const val RECENT_LIMIT = 50
    private const val CONTINUE_LIMIT = 50

    /**
     * KotlinJsonAdapterFactory lets Moshi build adapters for the Kotlin data classes through
     * reflection, so fields missing from stored JSON take the constructor defaults.
     */
    private val moshi = Moshi.Builder().add(KotlinJsonAdapterFactory()).build()
    private val itemsAdapter: JsonAdapter<List<LibraryItem>> =
        moshi.adapter(Types.newParameterizedType(List::class.java, LibraryItem::class.java))
    private val continueAdapter: JsonAdapter<List<ContinueEntry>> =
        moshi.adapter(Types.newParameterizedType(List::class.java, ContinueEntry::class.java))

    fun favoritesFlow(context: Context): Flow<List<LibraryItem>> = itemsFlow(context, KEY_FAVORITES)

    fun recentFlow(context: Context): Flow<List<LibraryItem>> = itemsFlow(context, KEY_RECENT)

    /** Continue-watching positions, newest first. */
    fun continueFlow(context: Context): Flow<List<ContinueEntry>> =
        AppPrefs.dataStore(context).data.map { prefs ->
            prefs[KEY_CONTINUE]?.let { runCatching { continueAdapter.fromJson(it) }.getOrNull() }.orEmpty()
        }

    /** Where continue watching stopped the title, or null when it is not part-way. */
    suspend fun resumePositionMs(context: Context, key: String): Long? =
        continueFlow(context).first().firstOrNull { it.key == key }?.positionMs?.takeIf { it > 0L }

    /** Moves the item to the front of the recent list. */
    suspend fun addRecent(context: Context, item: LibraryItem) {
        // Removing any older copy with the same key before prepending keeps each key once; e.g.
        // recents [B, A] plus A gives [A, B].
        AppPrefs.dataStore(context).edit { prefs ->
            val rest = readItems(prefs, KEY_RECENT).filterNot { it.key == item.key }
            prefs[KEY_RECENT] = itemsAdapter.toJson((listOf(item) + rest).take(RECENT_LIMIT))
        }
    }

    /** Removes a favourite with the same key, or adds the item at the front. */
    suspend fun toggleFavorite(context: Context, item: LibraryItem) {
        AppPrefs.dataStore(context).edit { prefs ->
            val current = readItems(prefs, KEY_FAVORITES)
            // Presence by key alone decides the direction, so toggling an item whose other fields
            // have changed still removes the stored copy.
            val next = if (current.any { it.key == item.key }) current.filterNot { it.key == item.key } else listOf(item) + current
            prefs[KEY_FAVORITES] = itemsAdapter.toJson(next)
        }
    }

    /**
     * Stores the entry with its item replaced, so later position-only updates for the same key
     * keep this item.
     */
    suspend fun updateContinueItem(context: Context, entry: ContinueEntry, item: LibraryItem) =
        saveContinue(context, entry.copy(item = item))

    /** Position only; an item stored earlier for the same key is kept. */
    suspend fun updateContinue(context: Context, entry: ContinueEntry) = saveContinue(context, entry)

    /**
     * A finished title (last 30 s or 90 % reached, the player's watched rule) or one without a
     * position leaves the list; any other position moves it to the front.
     */
    private suspend fun saveContinue(context: Context, entry: ContinueEntry) {
        AppPrefs.dataStore(context).edit { prefs ->
            val current = prefs[KEY_CONTINUE]?.let { runCatching { continueAdapter.fromJson(it) }.getOrNull() }.orEmpty()
            // The earlier entry is looked up before it is filtered out, so its item can be carried
            // over when the new entry has none.
            val previous = current.firstOrNull { it.key == entry.key }
            val rest = current.filterNot { it.key == entry.key }
            // A finished entry is only removed, never re-added, so the list holds just part-way
            // titles.
            val next = if (isFinished(entry)) rest else listOf(entry.copy(item = entry.item ?: previous?.item)) + rest
            prefs[KEY_CONTINUE] = continueAdapter.toJson(next.take(CONTINUE_LIMIT))
        }
    }

    /**
     * With a 100-minute title (6,000,000 ms) the 90 % mark, 5,400,000 ms, comes before the last 30
     * s; with a 4-minute title (240,000 ms) the last-30-s mark, 210,000 ms, comes before 90 % at
     * 216,000 ms. A zero or negative position or duration counts as finished.
     */
    private fun isFinished(entry: ContinueEntry): Boolean {
        val pos = entry.positionMs
        val dur = entry.durationMs
        if (pos <= 0L || dur <= 0L) return true
        return pos >= dur - 30_000L || pos >= (dur * 0.90).toLong()
    }

    /**
     * distinctUntilChanged suppresses emissions when another preference changes but this list
     * parses to an equal value.
     */
    private fun itemsFlow(context: Context, key: Preferences.Key<String>): Flow<List<LibraryItem>> =
        AppPrefs.dataStore(context).data.map { readItems(it, key) }.distinctUntilChanged()

    /**
     * Shared by the flows and the edit blocks, so malformed JSON reads as empty in both and is
     * overwritten on the next write.
     */
    private fun readItems(prefs: Preferences, key: Preferences.Key<String>): List<LibraryItem> =
        prefs[key]?.let { runCatching { itemsAdapter.fromJson(it) }.getOrNull() }.orEmpty()
}
