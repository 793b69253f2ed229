package com.example.tviptv.cache

import android.content.Context
import android.graphics.Bitmap
import coil.Coil
import coil.ImageLoader
import coil.disk.DiskCache
import coil.memory.MemoryCache
import coil.request.CachePolicy
import coil.request.ImageRequest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object CoilProvider {

    // Limity cache obrazów.
    private const val MAX_MEM_CACHE_PERCENT = 0.3    // 30% dostępnej pamięci
    private const val MAX_DISK_CACHE_BYTES   = 250L * 1024 * 1024  // 250 MB

    /**
     * Volatile so the unlocked check sees a true written by another thread.
     */
    @Volatile
    private var installed = false

    /**
     * Skonfiguruj i zainstaluj singleton ImageLoadera dla Coil.
     * Kolejne wywołania nic nie robią.
     */
    fun install(context: Context) {
        if (installed) return

        synchronized(this) {
            // Checked again under the lock, so two threads racing past the first check build only
            // one loader.
            if (installed) return

            // The application context keeps the loader from holding an Activity.
            val appContext = context.applicationContext
            // RGB_565 drops alpha and uses 2 bytes per pixel; ignoring cache headers keeps entries
            // until the 250 MB limit evicts them.
            val loader = ImageLoader.Builder(appContext)
                .memoryCache {
                    MemoryCache.Builder(appContext)
                        .maxSizePercent(MAX_MEM_CACHE_PERCENT)
                        .build()
                }
                .diskCache {
                    DiskCache.Builder()
                        .directory(appContext.cacheDir.resolve("coil_images"))
                        .maxSizeBytes(MAX_DISK_CACHE_BYTES)
                        .build()
                }
                .bitmapConfig(Bitmap.Config.RGB_565)
                .crossfade(true)
                .respectCacheHeaders(false)
                .build()

            Coil.setImageLoader(loader)
            // Set only after the loader is registered, so if building throws, a later call tries
            // again.
            installed = true
        }
    }

    /**
     * Prefetch posterów do cache Coil.
     * Coil enqueue() robi fire-and-forget – nie blokuje korutyny.
     *
     * @param urls    lista pełnych URL-i (np. https://image.tmdb.org/t/p/w342/xyz.jpg)
     * @param widthPx docelowa szerokość (domyślnie 300)
     * @param heightPx docelowa wysokość (domyślnie 450)
     * @param maxItems maksymalna liczba prefetchowanych pozycji
     */
    suspend fun prefetchPosters(
        context: Context,
        urls: List<String?>,
        widthPx: Int = 300,
        heightPx: Int = 450,
        maxItems: Int = 48
    ) = withContext(Dispatchers.IO) {
        // filtr + limit
        val clean = urls
            .asSequence()
            .filterNotNull()
            .map { it.trim() }
            .filter { it.isNotEmpty() }
            .distinct()
            .take(maxItems)
            .toList()

        // Empty when every URL was null or blank.
        if (clean.isEmpty()) return@withContext

        val loader = Coil.imageLoader(context.applicationContext)

        // UWAGA: enqueue() jest fire-and-forget – NIE używamy .execute() (blokowałoby korutynę).
        for (url in clean) {
            val request = ImageRequest.Builder(context.applicationContext)
                .data(url)
                .size(widthPx, heightPx)
                .memoryCachePolicy(CachePolicy.ENABLED)
                .diskCachePolicy(CachePolicy.ENABLED)
                .networkCachePolicy(CachePolicy.ENABLED)
                .allowHardware(true)
                .build()
            loader.enqueue(request)
        }
    }
}
