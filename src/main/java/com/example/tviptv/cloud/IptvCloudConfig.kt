package com.example.tviptv.cloud

object IptvCloudConfig {
    const val AUTO_SUBTITLES = false
    const val AUTO_METADATA = false
    const val FAST_CATALOG_INDEX_ENABLED = false
    const val PROVIDER_CATALOG_UPLOAD_ENABLED = false
    const val LANGUAGES = "hr,sr,bs,en"
    const val SOURCES = "opensubtitles,titlovi"
    const val USE_DELTA_SYNC = true
    const val CHUNK_SIZE = 500
    /**
     * 48 × 60 × 60 × 1000 = 172,800,000 ms, which is 48 hours; the TTL below uses the same
     * product.
     */
    const val MIN_SYNC_INTERVAL_MS = 48L * 60L * 60L * 1000L
    const val FAST_CATALOG_INDEX_TTL_MS = 48L * 60L * 60L * 1000L
    const val PROFILE_ID = "default"

    // Only HTTPS endpoints are accepted; anything else disables the cloud backend.
    private const val DISABLED_BASE_URL = "https://127.0.0.1/"
    // The system property tviptv.cloud.baseUrl points the backend elsewhere, e.g. at a local stand-in.
    private val configuredBaseUrl =
        System.getProperty("tviptv.cloud.baseUrl", "https://cloud-backend.example/api/v1/").trim()
    private val configuredSchemeAllowed = configuredBaseUrl.startsWith("https://", ignoreCase = true)
    val BASE_URL = when {
        !configuredSchemeAllowed -> DISABLED_BASE_URL
        configuredBaseUrl.endsWith("/") -> configuredBaseUrl
        else -> "$configuredBaseUrl/"
    }

    val APP_KEY = "YOUR_APP_KEY".trim()
    val ENABLED = BASE_URL != DISABLED_BASE_URL && APP_KEY.isNotBlank()
}
