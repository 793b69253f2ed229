package com.example.tviptv.cache

import android.content.Context
import com.example.tviptv.tmdb.TmdbRailStore
import java.io.File

object CacheManager {
    /**
     * Each step runs in its own runCatching, so one failed delete does not stop the rest.
     */
    fun clearAll(context: Context) {

        // 1) HTTP cache w cache dir
        runCatching {
            File(context.cacheDir, "http_cache").deleteRecursively()
        }

        // 2) TMDB rails store oraz katalogi tmdb_cache i tmdb_meta
        runCatching { TmdbRailStore.clear(context) }
        runCatching { File(context.cacheDir, "tmdb_cache").deleteRecursively() }
        runCatching { File(context.filesDir, "tmdb_meta").deleteRecursively() }

        // 3) Coil - cały cache dyskowy obrazów
        runCatching {
            // Must match the disk cache directory set in CoilProvider; images already in memory
            // stay until evicted.
            File(context.cacheDir, "coil_images").deleteRecursively()
        }

    }
}
