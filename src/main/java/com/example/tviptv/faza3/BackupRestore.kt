/*
 * Writes the name, list and usage stores into one indented JSON document at a content URI and
 * reads it back. Import hands each section to its store in the same order as export.
 */
package com.example.tviptv.faza3

import android.content.Context
import android.net.Uri
import org.json.JSONObject
import java.time.Instant

object BackupRestore {
    fun exportToUri(context: Context, uri: Uri) {
        val root = JSONObject()
            .put("version", 1)
            .put("createdAt", Instant.now().toString())
            .put("names", NameStore.exportJson(context))
            .put("lists", UserLists.exportJson(context))
            .put("usage", UsageStats.exportJson(context))

        // If the resolver gives no stream, error throws IllegalStateException; use closes the
        // stream once the bytes are written.
        context.contentResolver.openOutputStream(uri)?.use { out ->
            out.write(root.toString(2).toByteArray(Charsets.UTF_8))
        } ?: error("Cannot open backup output URI")
    }

    fun importFromUri(context: Context, uri: Uri) {
        val text = context.contentResolver.openInputStream(uri)?.use { input ->
            input.readBytes().toString(Charsets.UTF_8)
        } ?: error("Cannot open backup input URI")
        val root = JSONObject(text)
        // A missing or non-object section is replaced by an empty object rather than failing, so a
        // partial backup still imports the other sections.
        NameStore.importJson(context, root.optJSONObject("names") ?: JSONObject())
        UserLists.importJson(context, root.optJSONObject("lists") ?: JSONObject())
        UsageStats.importJson(context, root.optJSONObject("usage") ?: JSONObject())
    }
}
