/*
 * Tests ProviderAccountsStore over the shared preferences DataStore. Saving an account activates
 * it, and each account gets its own scope id and catalog database file. AppPrefs.credsFlow follows
 * whichever account is active. A collector on the Unconfined dispatcher records every emission
 * while accounts are switched, so the expected list is also the order of emissions.
 */
package com.example.tviptv.providers

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.example.tviptv.AppPrefs
import com.example.tviptv.prefs.XtreamCreds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ProviderAccountsStoreTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun switchingAccountsSwitchesScopeCatalogAndCreds() = runBlocking {
        assertFalse(ProviderAccountsStore.hasSavedAccountsNow(ctx))
        // Saved before the collector starts, so the collector's first value is this Xtream login.
        val xtream = ProviderAccountsStore.saveAndActivate(ctx, ProviderType.XTREAM, "http://a.test", "u", "p").account
        val seen = mutableListOf<XtreamCreds?>()
        // Unconfined starts collecting at once on this thread, so the current value is recorded
        // before the next save.
        val collector = CoroutineScope(Dispatchers.Unconfined).launch { AppPrefs.credsFlow(ctx).collect { seen += it } }

        val stalker = ProviderAccountsStore.saveAndActivate(ctx, ProviderType.STALKER, "http://b.test/c/", "00:1A:79:00:00:01", "").account

        assertEquals(stalker.id, ProviderAccountsStore.activeScopeNow(ctx))
        assertEquals(ProviderType.STALKER, ProviderAccountsStore.activeProviderTypeNow(ctx))
        // Database names are catalog_provider_ plus 32 lowercase hex characters and differ per
        // account, so each account's catalog lives in its own file.
        assertTrue(Regex("catalog_provider_[a-f0-9]{32}\\.db").matches(stalker.catalogDatabase))
        assertNotEquals(xtream.catalogDatabase, stalker.catalogDatabase)
        assertEquals(stalker.catalogDatabase, ProviderAccountsStore.activeCatalogDatabaseNow(ctx))

        ProviderAccountsStore.activate(ctx, xtream.id)
        assertEquals(xtream.catalogDatabase, ProviderAccountsStore.activeCatalogDatabaseNow(ctx))
        // Activating null leaves no active account: the flow emits null and the catalog name falls
        // back to catalog.db, while the saved accounts remain.
        ProviderAccountsStore.activate(ctx, null)
        collector.cancel()

        assertEquals(
            listOf(XtreamCreds("http://a.test/", "u", "p"), stalker.credentials(), XtreamCreds("http://a.test/", "u", "p"), null),
            seen,
        )
        assertTrue(ProviderAccountsStore.hasSavedAccountsNow(ctx))
        assertEquals("catalog.db", ProviderAccountsStore.activeCatalogDatabaseNow(ctx))
    }

    @Test
    fun savingTheSameLoginAgainUpdatesThatAccount() {
        // The first two saves differ only by the trailing slash and resolve to one account, whose
        // password changes. The third repeats the second, so nothing changes.
        val first = ProviderAccountsStore.saveAndActivate(ctx, ProviderType.XTREAM, "http://a.test/", "u", "old")
        val again = ProviderAccountsStore.saveAndActivate(ctx, ProviderType.XTREAM, "http://a.test", "u", "new")
        val same = ProviderAccountsStore.saveAndActivate(ctx, ProviderType.XTREAM, "http://a.test/", "u", "new")

        assertTrue(first.isNew)
        assertFalse(again.isNew)
        assertTrue(again.credentialsChanged)
        assertFalse(same.credentialsChanged)
        assertEquals(first.account.id, again.account.id)
        assertEquals(1, ProviderAccountsStore.accountsNow(ctx).size)
        assertEquals("new", ProviderAccountsStore.activeAccountNow(ctx)?.password)
    }

    @Test
    fun nothingToMigrateLeavesTheStoreEmpty() = runBlocking {
        ProviderAccountsStore.ensureMigrated(ctx)
        assertFalse(ProviderAccountsStore.hasSavedAccountsNow(ctx))
        assertNull(ProviderAccountsStore.activeAccountNow(ctx))
        AppPrefs.closeDataStore()
    }
}
