package com.example.tviptv.providers

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import com.example.tviptv.AppPrefs
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import java.util.UUID

/**
 * The saved provider accounts and the active one. Read synchronously while OkHttp clients and the
 * catalog database are built, so it lives in SharedPreferences (never exported by backups). It is
 * also the credential vault: [AppPrefs.credsFlow] follows the active account.
 */
object ProviderAccountsStore {
    private const val PREFS = "delta_provider_accounts_v1"
    private const val KEY_ACCOUNTS = "accounts_json"
    private const val KEY_ACTIVE_ID = "active_id"
    /** Scope of the state kept while no account is active. */
    private const val NO_ACCOUNT_SCOPE = "default"
    /** The single-provider catalog of older versions; the migrated account keeps it. */
    const val LEGACY_CATALOG_DATABASE = "catalog.db"

    private val adapter = Moshi.Builder()
        .add(KotlinJsonAdapterFactory())
        .build()
        .adapter<List<ProviderAccount>>(Types.newParameterizedType(List::class.java, ProviderAccount::class.java))

    internal fun prefs(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun accountsNow(context: Context): List<ProviderAccount> =
        runCatching { adapter.fromJson(prefs(context).getString(KEY_ACCOUNTS, null) ?: "[]") }.getOrNull().orEmpty()

    fun hasSavedAccountsNow(context: Context): Boolean = accountsNow(context).isNotEmpty()

    fun activeAccountNow(context: Context): ProviderAccount? {
        val id = prefs(context).getString(KEY_ACTIVE_ID, null) ?: return null
        return accountsNow(context).firstOrNull { it.id == id }
    }

    /** Separates per-provider sessions, client keys and playback selections. */
    fun activeScopeNow(context: Context): String = activeAccountNow(context)?.id ?: NO_ACCOUNT_SCOPE

    fun activeProviderTypeNow(context: Context): ProviderType =
        activeAccountNow(context)?.providerType ?: ProviderType.XTREAM

    /** Room file name of the active account's catalog. */
    fun activeCatalogDatabaseNow(context: Context): String =
        activeAccountNow(context)?.catalogDatabase ?: LEGACY_CATALOG_DATABASE

    /**
     * Saves an account and makes it the active one. With [replaceActive] the active account takes
     * the new connection fields; otherwise an account with the same type, address and user is
     * updated, or a new one (with its own catalog database) is added.
     */
    fun saveAndActivate(
        context: Context,
        type: ProviderType,
        baseUrl: String,
        username: String,
        password: String,
        name: String = "",
        replaceActive: Boolean = false,
    ): ProviderActivation = synchronized(this) {
        val url = normalizeBaseUrl(type, baseUrl)
        val user = username.trim()
        val now = System.currentTimeMillis()
        val accounts = accountsNow(context)
        val existing = if (replaceActive) {
            activeAccountNow(context)
        } else {
            accounts.firstOrNull {
                it.providerType == type && it.username == user &&
                    it.baseUrl.equals(url, ignoreCase = true)
            }
        }
        val activation = if (existing != null) {
            val updated = existing.copy(
                name = name.ifBlank { existing.name },
                baseUrl = url,
                username = user,
                password = password,
                lastUsedAt = now,
                providerType = type,
            )
            ProviderActivation(updated, isNew = false, credentialsChanged = updated.credentials() != existing.credentials())
        } else {
            ProviderActivation(newAccount(type, url, user, password, name, null, now), isNew = true)
        }
        val account = activation.account
        write(context, accounts.filter { it.id != account.id } + account, account.id)
        activation
    }

    /** Makes [accountId] the active account; null signs out. Returns the active account. */
    fun activate(context: Context, accountId: String?): ProviderAccount? = synchronized(this) {
        val accounts = accountsNow(context)
        val target = accounts.firstOrNull { it.id == accountId } ?: run {
            write(context, accounts, null)
            return null
        }
        val used = target.copy(lastUsedAt = System.currentTimeMillis())
        write(context, accounts.map { if (it.id == used.id) used else it }, used.id)
        used
    }

    /**
     * Removes an account (signing out when it was active) and returns it, so the caller can delete
     * its catalog database.
     */
    fun remove(context: Context, accountId: String): ProviderAccount? = synchronized(this) {
        val accounts = accountsNow(context)
        val removed = accounts.firstOrNull { it.id == accountId } ?: return null
        val activeId = prefs(context).getString(KEY_ACTIVE_ID, null)?.takeIf { it != accountId }
        write(context, accounts - removed, activeId)
        removed
    }

    /**
     * Turns the credentials of the single-provider versions into the first account, kept on the
     * legacy catalog database and made active. Does nothing once any account exists.
     */
    suspend fun ensureMigrated(context: Context) {
        if (hasSavedAccountsNow(context)) return
        val legacy = AppPrefs.legacyCreds(context) ?: return
        synchronized(this) {
            if (hasSavedAccountsNow(context)) return
            val url = normalizeBaseUrl(ProviderType.XTREAM, legacy.baseUrl)
            val account = newAccount(
                ProviderType.XTREAM, url, legacy.username.trim(), legacy.password, "",
                LEGACY_CATALOG_DATABASE, System.currentTimeMillis(),
            )
            write(context, listOf(account), account.id)
        }
    }

    private fun newAccount(
        type: ProviderType,
        url: String,
        user: String,
        password: String,
        name: String,
        catalogDatabase: String?,
        now: Long,
    ): ProviderAccount {
        val id = UUID.randomUUID().toString().replace("-", "")
        return ProviderAccount(
            id = id,
            name = name.ifBlank { Uri.parse(url).host ?: url },
            baseUrl = url,
            username = user,
            password = password,
            catalogDatabase = catalogDatabase ?: "catalog_provider_$id.db",
            providerStateJson = "{}",
            createdAt = now,
            lastUsedAt = now,
            providerType = type,
        )
    }

    /** Xtream stream URLs are built as baseUrl + "live/…", so its address ends with '/'. */
    private fun normalizeBaseUrl(type: ProviderType, baseUrl: String): String {
        val url = baseUrl.trim()
        return if (type == ProviderType.XTREAM && url.isNotEmpty() && !url.endsWith("/")) "$url/" else url
    }

    private fun write(context: Context, accounts: List<ProviderAccount>, activeId: String?) {
        // commit() so that the synchronous readers see the change as soon as this returns.
        val ok = prefs(context).edit()
            .putString(KEY_ACCOUNTS, adapter.toJson(accounts))
            .putString(KEY_ACTIVE_ID, activeId)
            .commit()
        if (!ok) error("Could not persist provider accounts")
    }
}
