package com.example.tviptv.faza3

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

/**
 * The user's favourite, pinned and hidden titles and channels, one set of "KIND:id" entries per
 * list.
 */
object UserLists {
    private const val PREFS = "faza3_user_lists_v1"
    private const val FAVORITES = "favorites"
    private const val PINNED = "pinned"
    private const val HIDDEN = "hidden"
    private val LISTS = listOf(FAVORITES, PINNED, HIDDEN)

    fun isFavorite(context: Context, kind: ItemKind, id: Long): Boolean = contains(context, FAVORITES, kind, id)
    fun isPinned(context: Context, kind: ItemKind, id: Long): Boolean = contains(context, PINNED, kind, id)
    fun isHidden(context: Context, kind: ItemKind, id: Long): Boolean = contains(context, HIDDEN, kind, id)

    fun setFavorite(context: Context, kind: ItemKind, id: Long, value: Boolean) = set(context, FAVORITES, kind, id, value)
    fun setPinned(context: Context, kind: ItemKind, id: Long, value: Boolean) = set(context, PINNED, kind, id, value)
    fun setHidden(context: Context, kind: ItemKind, id: Long, value: Boolean) = set(context, HIDDEN, kind, id, value)

    fun exportJson(context: Context): JSONObject {
        val json = JSONObject()
        LISTS.forEach { list -> json.put(list, JSONArray(entries(context, list).sorted())) }
        return json
    }

    /** Replaces every list with the one in [json]; a missing list becomes empty. */
    fun importJson(context: Context, json: JSONObject) {
        val edit = prefs(context).edit().clear()
        LISTS.forEach { list ->
            val array = json.optJSONArray(list) ?: JSONArray()
            edit.putStringSet(list, (0 until array.length()).map { array.optString(it) }.filter { it.isNotBlank() }.toSet())
        }
        edit.apply()
    }

    private fun contains(context: Context, list: String, kind: ItemKind, id: Long) = key(kind, id) in entries(context, list)

    private fun set(context: Context, list: String, kind: ItemKind, id: Long, value: Boolean) {
        val next = entries(context, list).toMutableSet()
        if (value) next += key(kind, id) else next -= key(kind, id)
        prefs(context).edit().putStringSet(list, next).apply()
    }

    private fun entries(context: Context, list: String): Set<String> = prefs(context).getStringSet(list, null).orEmpty()

    private fun key(kind: ItemKind, id: Long) = "${kind.name}:$id"

    private fun prefs(context: Context) = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
