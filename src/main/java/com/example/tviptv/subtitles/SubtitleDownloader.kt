/*
 * Fetches a subtitle on the IO dispatcher through NetworkModule's OkHttp client and caches it on
 * disk by file name.
 */
package com.example.tviptv.subtitles

import android.content.Context
import com.example.tviptv.net.NetworkModule
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request

object SubtitleDownloader {
    /**
     * Saves the subtitle at [url] as UTF-8 text in cacheDir/subtitles/[outFileName] and returns the
     * file; a non-empty file saved before is reused. [format] is the file's extension.
     */
    suspend fun downloadToCache(context: Context, url: String, outFileName: String, format: String): File =
        withContext(Dispatchers.IO) {
            val dir = File(context.cacheDir, "subtitles").apply { mkdirs() }
            // The extension is added only when missing: "ep1" with "srt" gives "ep1.srt", and
            // "ep1.srt" stays as it is.
            val name = if (outFileName.endsWith(".$format")) outFileName else "$outFileName.$format"
            val out = File(dir, name)
            // The cache key is the file name alone, so a different url saved under the same name
            // returns the old file without a request.
            if (out.isFile && out.length() > 0L) return@withContext out
            val request = Request.Builder().url(url).build()
            NetworkModule.okHttp(context).newCall(request).execute().use { response ->
                if (!response.isSuccessful) {
                    // A non-2xx response throws before anything is written.
                    throw SubtitleServiceException("HTTP ${response.code}")
                }
                // The whole body is read into memory and written as UTF-8, replacing any empty
                // file left from an earlier attempt.
                out.writeText(response.body!!.string(), Charsets.UTF_8)
            }
            out
        }
}
