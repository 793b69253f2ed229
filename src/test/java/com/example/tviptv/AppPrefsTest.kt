/*
 * Checks AppPrefs against a Robolectric application context. It covers subtitle style defaults and
 * limits, parsing of category-id lists, the non-suspending read of the DNS-over-HTTPS settings,
 * and the move of stored Xtream credentials into ProviderAccountsStore. Every test that touches
 * the DataStore ends with AppPrefs.closeDataStore(). The subtitle test also calls it between
 * writing and reading, so the values it checks come from a store opened again and not from one
 * already held in memory.
 */
package com.example.tviptv

import android.content.Context
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.test.core.app.ApplicationProvider
import com.example.tviptv.prefs.XtreamCreds
import com.example.tviptv.providers.ProviderAccountsStore
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppPrefsTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun subtitleStyleIsClampedAndSurvivesReopening() = runBlocking {
        // Defaults before anything is saved: outline on and padding 6.
        assertTrue(AppPrefs.subtitleOutlineFlow(ctx).first())
        assertEquals(6, AppPrefs.subtitlePaddingPctFlow(ctx).first())

        // Two inputs are out of range and come back limited: padding 35 is read back as 20 and
        // delay 400_000 as 300_000. Font size is not passed here and still reads as 7.
        AppPrefs.saveSubtitleStyle(ctx, outlineOn = false, paddingPercent = 35, delayMs = 400_000)
        // Closing here makes the next flows open the store again, so the asserts below prove the
        // values were written and not just held in memory.
        AppPrefs.closeDataStore()

        assertFalse(AppPrefs.subtitleOutlineFlow(ctx).first())
        assertEquals(20, AppPrefs.subtitlePaddingPctFlow(ctx).first())
        assertEquals(300_000, AppPrefs.subtitleDelayMsFlow(ctx).first())
        assertEquals(7, AppPrefs.subtitleFontPctFlow(ctx).first())
        AppPrefs.closeDataStore()
    }

    @Test
    fun csvToCategoryIdsKeepsPositiveIdsOnceInOrder() {
        // For " 12, x,0,12,-3, 5 ", spaces are trimmed, "x" is not a number, 0 and -3 are not
        // positive and the second 12 repeats, leaving [12, 5] in first-seen order.
        assertEquals(listOf(12L, 5L), AppPrefs.csvToCategoryIds(" 12, x,0,12,-3, 5 "))
        // An empty string gives an empty list rather than a failure.
        assertEquals(emptyList<Long>(), AppPrefs.csvToCategoryIds(""))
    }

    @Test
    fun networkSettingsAreReadableWithoutSuspending() = runBlocking {
        // Defaults with nothing stored: DoH off and provider "cloudflare".
        assertEquals(false to "cloudflare", AppPrefs.networkSettingsNow(ctx))
        // The suspending setters are followed at once by a non-suspending read, which must already
        // see both new values.
        AppPrefs.setDohEnabled(ctx, true)
        AppPrefs.setDohProvider(ctx, "quad9")
        assertEquals(true to "quad9", AppPrefs.networkSettingsNow(ctx))

        // Values that reach the DataStore another way (a restored backup) reach the mirror on migration.
        AppPrefs.dataStore(ctx).edit { it[booleanPreferencesKey("doh_enabled")] = false }
        AppPrefs.ensureNetworkSettingsMirror(ctx)
        // Only the flag was edited behind AppPrefs' back, so after the migration the flag reads
        // false and the provider stays quad9.
        assertEquals(false to "quad9", AppPrefs.networkSettingsNow(ctx))
        AppPrefs.closeDataStore()
    }

    @Test
    fun legacyCredentialsMoveIntoTheAccountStore() = runBlocking {
        // At start no credentials exist, so credsFlow yields null.
        assertNull(AppPrefs.credsFlow(ctx).first())
        // The three keys are written under their raw names, bypassing AppPrefs' own setters.
        AppPrefs.dataStore(ctx).edit {
            it[stringPreferencesKey("xtream_base")] = "http://host:8080"
            it[stringPreferencesKey("xtream_user")] = "u"
            it[stringPreferencesKey("xtream_pass")] = "p"
        }

        AppPrefs.migrateCredentialsToVault(ctx)

        // After migration credsFlow yields the same account, with a trailing slash added to the
        // base URL.
        assertEquals(XtreamCreds("http://host:8080/", "u", "p"), AppPrefs.credsFlow(ctx).first())
        // The migrated account is the active one, and its catalog database is named catalog.db.
        assertEquals("catalog.db", ProviderAccountsStore.activeCatalogDatabaseNow(ctx))
        // The password key no longer exists in the DataStore once the move is done.
        assertNull(AppPrefs.dataStore(ctx).data.first()[stringPreferencesKey("xtream_pass")])
        AppPrefs.closeDataStore()
    }
}
