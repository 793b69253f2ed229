package com.example.tviptv.faza3

import android.content.Context
import org.json.JSONObject

/**
 * How often each title or channel was opened; the "most watched" sorts order by it.
 */
object UsageStats {
    private const val PREFS = "faza3_usage_stats_v1"

    fun recordOpen(context: Context, kind: ItemKind, id: Long) {
        val prefs = prefs(context)
        val key = key(kind, id)
        prefs.edit().putInt(key, prefs.getInt(key, 0) + 1).apply()
    }

    fun score(context: Context, kind: ItemKind, id: Long): Int = prefs(context).getInt(key(kind, id), 0)

    fun exportJson(context: Context): JSONObject {
        val json = JSONObject()
        prefs(context).all.forEach { (key, value) -> if (value is Int) json.put(key, value) }
        return json
    }

    /** Replaces all counts with the ones in [json]; entries that are not numbers are ignored. */
    fun importJson(context: Context, json: JSONObject) {
        val edit = prefs(context).edit().clear()
        json.keys().forEach { key ->
            val count = json.optInt(key, -1)
            if (count > 0) edit.putInt(key, count)
        }
        edit.apply()
    }

    private fun key(kind: ItemKind, id: Long) = "${kind.name}:$id"

    private fun prefs(context: Context) = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
