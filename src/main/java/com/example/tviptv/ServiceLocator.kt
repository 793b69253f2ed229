/*
 * Holds a single cached provider repository, catalog repository, unified EPG repository and TMDB
 * enricher, each rebuilt only when its key changes. Every getter does a lock-free check of its
 * volatile fields, then repeats the check inside synchronized(this) before building, so threads
 * asking with the same key share one instance. The catalog is built on top of the provider
 * repository taken from this same locator. clear() drops every cached instance so the next calls
 * rebuild them.
 */
package com.example.tviptv

import android.content.Context
import com.example.tviptv.catalog.CatalogRepository
import com.example.tviptv.epg.UnifiedEpgRepository
import com.example.tviptv.net.NetworkModule
import com.example.tviptv.prefs.XtreamCreds
import com.example.tviptv.provider.ContentProviderRepository
import com.example.tviptv.providers.ProviderAccountsStore
import com.example.tviptv.providers.ProviderType
import com.example.tviptv.stalker.StalkerRepository
import com.example.tviptv.tmdb.TmdbClient
import com.example.tviptv.tmdb.TmdbEnricher
import com.example.tviptv.xtream.XtreamClient
import com.example.tviptv.xtream.XtreamRepository
import java.util.Locale

object ServiceLocator {
    @Volatile private var repoKey: String? = null
    @Volatile private var repo: ContentProviderRepository? = null

    @Volatile private var catalogKey: String? = null
    @Volatile private var catalog: CatalogRepository? = null

    @Volatile private var tmdbKey: String? = null
    @Volatile private var tmdb: TmdbEnricher? = null

    @Volatile private var unifiedEpgKey: String? = null
    @Volatile private var unifiedEpg: UnifiedEpgRepository? = null

    /**
     * Joins active scope, provider type, lowercased trimmed base URL, trimmed username and raw
     * password with NUL separators, so changing the account or any credential gives a new key; the
     * separators keep user "ab" with password "c" distinct from user "a" with password "bc".
     */
    private fun key(context: Context, creds: XtreamCreds): String {
        val scope = ProviderAccountsStore.activeScopeNow(context)
        val type = ProviderAccountsStore.activeProviderTypeNow(context)
        return buildString {
            append(scope)
            append('\u0000')
            append(type.name)
            append('\u0000')
            append(creds.baseUrl.trim().lowercase(Locale.ROOT))
            append('\u0000')
            append(creds.username.trim())
            append('\u0000')
            append(creds.password)
        }
    }

    fun getXtreamRepository(context: Context, creds: XtreamCreds): ContentProviderRepository {
        val k = key(context, creds)
        // Fast path without the lock; the check is repeated under the lock.
        repo?.let { if (repoKey == k) return it }
        return synchronized(this) {
            repo?.let { if (repoKey == k) return it }
            // The when has no else branch, so every ProviderType value must be handled here.
            val type = ProviderAccountsStore.activeProviderTypeNow(context)
            val provider = when (type) {
                ProviderType.XTREAM -> {
                    val api = XtreamClient.create(creds.baseUrl, NetworkModule.providerOkHttp(context.applicationContext, creds.baseUrl))
                    XtreamRepository(api, creds.username, creds.password, creds.baseUrl)
                }
                // Stalker is given the app context and active scope but not the password.
                ProviderType.STALKER -> {
                    StalkerRepository(
                        context.applicationContext,
                        creds.baseUrl,
                        creds.username,
                        ProviderAccountsStore.activeScopeNow(context)
                    )
                }
            }
            repo = provider
            repoKey = k
            provider
        }
    }

    fun getCatalogRepository(context: Context, creds: XtreamCreds): CatalogRepository {
        val k = key(context, creds)
        catalog?.let { if (catalogKey == k) return it }
        return synchronized(this) {
            catalog?.let { if (catalogKey == k) return it }
            // The lock is reentrant, so this nested call cannot deadlock; it may also replace the
            // cached provider repository.
            val repository = getXtreamRepository(context.applicationContext, creds)
            val newCatalog = CatalogRepository(context.applicationContext, repository, creds)
            catalog = newCatalog
            catalogKey = k
            newCatalog
        }
    }

    fun getUnifiedEpgRepository(context: Context, creds: XtreamCreds): UnifiedEpgRepository {
        val k = key(context, creds)
        unifiedEpg?.let { if (unifiedEpgKey == k) return it }
        return synchronized(this) {
            unifiedEpg?.let { if (unifiedEpgKey == k) return it }
            val instance = UnifiedEpgRepository(context.applicationContext, creds)
            unifiedEpg = instance
            unifiedEpgKey = k
            instance
        }
    }

    fun getTmdbEnricher(context: Context, apiKey: String, lang: String): TmdbEnricher {
        // Keyed only on trimmed API key and language, independent of the active account.
        val k = apiKey.trim() + "\u0000" + lang.trim()
        tmdb?.let { if (tmdbKey == k) return it }
        return synchronized(this) {
            tmdb?.let { if (tmdbKey == k) return it }
            val enricher = TmdbEnricher(context.applicationContext, TmdbClient.api, apiKey, lang)
            tmdb = enricher
            tmdbKey = k
            enricher
        }
    }

    /**
     * Runs without the lock, so a getter already inside its lock can store a fresh instance after
     * this returns.
     */
    fun clear() {
        repoKey = null
        repo = null
        catalogKey = null
        catalog = null
        tmdbKey = null
        tmdb = null
        unifiedEpgKey = null
        unifiedEpg = null
    }
}
