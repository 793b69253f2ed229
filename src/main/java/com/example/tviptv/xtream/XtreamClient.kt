/*
 * Builds a Retrofit implementation of XtreamApi that parses JSON with Moshi's reflective Kotlin
 * adapter and sends requests through the given OkHttp client or a default one. Before building,
 * the server address entered by the user is reduced to scheme, host and port with a trailing
 * slash, so any path or query string is dropped.
 */
package com.example.tviptv.xtream

import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import java.net.URI
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory

object XtreamClient {
  private fun normalizeBaseUrl(raw: String): String {
    var url = raw.trim()
    if (url.isBlank()) return url

    // Accept inputs like:
    // - host:port
    // - http://host:port
    // - https://host:port
    // - http://host:port/player_api.php?... (strip to root for Retrofit base)
    if (!url.startsWith("http://", ignoreCase = true) && !url.startsWith("https://", ignoreCase = true)) {
      // Without a scheme, URI would parse "host:port" with host as the scheme, so http is assumed.
      url = "http://$url"
    }

    val uri = runCatching { URI(url) }.getOrNull()
    val scheme = uri?.scheme ?: "http"
    val host = uri?.host ?: uri?.authority?.substringBefore(':') ?: ""
    val port = uri?.port ?: -1
    if (host.isNotBlank()) {
      return if (port > 0) "$scheme://$host:$port/" else "$scheme://$host/"
    }
    return if (url.endsWith("/")) url else "$url/"
  }

  fun create(baseUrl: String, okHttp: OkHttpClient): XtreamApi {
    val moshi = Moshi.Builder()
        .add(KotlinJsonAdapterFactory())
        .build()

    val retrofit = Retrofit.Builder()
        .baseUrl(normalizeBaseUrl(baseUrl))
        .addConverterFactory(MoshiConverterFactory.create(moshi))
        .client(okHttp)
        .build()

    return retrofit.create(XtreamApi::class.java)
  }

  fun create(baseUrl: String): XtreamApi = create(baseUrl, OkHttpClient.Builder().build())
}
