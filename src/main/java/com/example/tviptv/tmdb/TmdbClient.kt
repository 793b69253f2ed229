/*
 * Builds a single Retrofit TmdbApi on first use, decoding JSON with Moshi's reflection-based
 * Kotlin adapter so the constructor defaults and nullability of the response classes apply.
 */
package com.example.tviptv.tmdb

import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory

object TmdbClient {
    // The system property tviptv.tmdb.baseUrl points TMDB elsewhere, e.g. at a local stand-in.
    private val BASE_URL = System.getProperty("tviptv.tmdb.baseUrl", "https://api.themoviedb.org/3/")

    /**
     * lazy is synchronized by default, so concurrent first calls still build one instance. This
     * client uses a fresh OkHttpClient, so NetworkModule's interceptors are not applied to TMDB
     * calls.
     */
    val api: TmdbApi by lazy {
        val moshi = Moshi.Builder()
            .add(KotlinJsonAdapterFactory())
            .build()
        Retrofit.Builder()
            .baseUrl(BASE_URL)
            .addConverterFactory(MoshiConverterFactory.create(moshi))
            .client(OkHttpClient.Builder().build())
            .build()
            .create(TmdbApi::class.java)
    }
}
