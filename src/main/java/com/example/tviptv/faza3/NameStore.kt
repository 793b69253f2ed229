package com.example.tviptv.faza3

import android.content.Context
import org.json.JSONObject

/** Names the user gave to titles and channels, shown in place of the provider's. */
object NameStore {
    private const val PREFS = "faza3_custom_names_v1"

    /** The custom name when one is set, else [fallback]. */
    fun displayTitle(context: Context, kind: ItemKind, id: Long, fallback: String): String =
        prefs(context).getString(key(kind, id), null)?.takeIf { it.isNotBlank() } ?: fallback

    /** A blank name removes the custom one. */
    fun setName(context: Context, kind: ItemKind, id: Long, name: String) {
        val clean = name.trim()
        if (clean.isEmpty()) clearName(context, kind, id) else prefs(context).edit().putString(key(kind, id), clean).apply()
    }

    fun clearName(context: Context, kind: ItemKind, id: Long) {
        prefs(context).edit().remove(key(kind, id)).apply()
    }

    fun exportJson(context: Context): JSONObject {
        val json = JSONObject()
        prefs(context).all.forEach { (key, value) -> if (value is String) json.put(key, value) }
        return json
    }

    /** Replaces all names with the ones in [json]; blank names are left out. */
    fun importJson(context: Context, json: JSONObject) {
        val edit = prefs(context).edit().clear()
        json.keys().forEach { key ->
            val name = json.optString(key).trim()
            if (name.isNotEmpty()) edit.putString(key, name)
        }
        edit.apply()
    }

    private fun key(kind: ItemKind, id: Long) = "${kind.name}:$id"

    private fun prefs(context: Context) = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
