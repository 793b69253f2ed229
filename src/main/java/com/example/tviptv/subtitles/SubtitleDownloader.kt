package com.example.tviptv.subtitles

import android.content.Context
import android.net.Uri
import com.example.tviptv.net.NetworkModule
import java.io.File
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request

/**
 * Downloads a subtitle file into cacheDir/subtitles and returns its file URI. A file already
 * downloaded under the same name is reused.
 */
object SubtitleDownloader {

    suspend fun downloadToCache(context: Context, url: String, outFileName: String, format: String): Uri =
        withContext(Dispatchers.IO) {
            val dir = File(context.cacheDir, "subtitles").apply { mkdirs() }
            val name = if (outFileName.endsWith(".$format", ignoreCase = true)) outFileName else "$outFileName.$format"
            val out = File(dir, name)
            if (!out.isFile || out.length() == 0L) {
                val request = Request.Builder().url(url).get().build()
                NetworkModule.playbackOkHttp(context.applicationContext).newCall(request).execute().use { response ->
                    if (!response.isSuccessful) throw IOException("HTTP ${response.code}")
                    val text = response.body?.string().orEmpty()
                    if (text.isBlank()) throw IOException("Empty subtitle file")
                    out.writeText(text, Charsets.UTF_8)
                }
            }
            Uri.fromFile(out)
        }
}
