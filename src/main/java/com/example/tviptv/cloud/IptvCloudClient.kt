/*
 * Caches one Retrofit-built IptvCloudApi for the process: api builds it on first use under a lock
 * with Moshi and NetworkModule's OkHttp client, and reset drops it so the next call builds a fresh
 * one.
 */
package com.example.tviptv.cloud

import android.content.Context
import com.example.tviptv.net.NetworkModule
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory

/**
 * Retrofit client of the cloud API on the shared API OkHttp client. Callers run
 * NetworkModule.reset() before [reset], so the next [api] call picks up the new network settings.
 */
object IptvCloudClient {
    /**
     * Volatile so the unlocked read in api sees a client published under the lock.
     */
    @Volatile private var api: IptvCloudApi? = null

    fun api(context: Context): IptvCloudApi {
        api?.let { return it }
        return synchronized(this) {
            // Re-checked under the lock, so racing callers build only one client.
            api ?: run {
                val moshi = Moshi.Builder()
                    .add(KotlinJsonAdapterFactory())
                    .build()
                Retrofit.Builder()
                    .baseUrl(IptvCloudConfig.BASE_URL)
                    .addConverterFactory(MoshiConverterFactory.create(moshi))
                    .client(NetworkModule.okHttp(context.applicationContext))
                    .build()
                    .create(IptvCloudApi::class.java)
                    .also { api = it }
            }
        }
    }

    fun reset() {
        api = null
    }
}
