package com.example.tviptv.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.example.tviptv.AppPrefs
import com.example.tviptv.R
import com.example.tviptv.ServiceLocator
import com.example.tviptv.db.CatalogDatabase
import com.example.tviptv.goOnline
import com.example.tviptv.net.NetworkModule
import com.example.tviptv.providers.ProviderAccountsStore
import com.example.tviptv.providers.ProviderType
import com.example.tviptv.stubs.CloudStub
import com.example.tviptv.stubs.StalkerPortalStub
import com.example.tviptv.stubs.XtreamStub
import com.example.tviptv.ui.screens.InfoFragment
import com.example.tviptv.ui.screens.SettingsFragment
import com.example.tviptv.ui.tv.StartupCategorySetupActivity
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

/** The program's start: launcher, provider login, startup categories, accounts and Home, against the stand-ins. */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class StartFlowTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    private val xtream = MockWebServer().apply { dispatcher = XtreamStub(); start() }
    private val xtreamUrl = "http://127.0.0.1:${xtream.port}/"

    init {
        CloudStub.start()
        goOnline(ctx)
        WorkManagerTestInitHelper.initializeTestWorkManager(ctx, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
    }

    @After fun stop() {
        ServiceLocator.clear()
        CatalogDatabase.closeAll()
        NetworkModule.reset()
        xtream.shutdown()
    }

    private fun launch() = Robolectric.buildActivity(LauncherActivity::class.java).setup().get()

    private fun typeLogin(login: LoginActivity, password: String) {
        login.findViewById<EditText>(R.id.etBaseUrl).setText(xtreamUrl)
        login.findViewById<EditText>(R.id.etUser).setText("demo")
        login.findViewById<EditText>(R.id.etPass).setText(password)
        login.findViewById<CheckBox>(R.id.cbAllowInsecureHttp).isChecked = true
        login.findViewById<Button>(R.id.btnSave).performClick()
    }

    @Test fun freshInstallLogsInToXtreamThroughStartupCategoriesToHomeWithInfo() = runBlocking {
        val choice = next(launch()) as ProviderLoginChoiceActivity
        choice.findViewById<Button>(R.id.btnXtreamLogin).performClick()
        val login = next(choice) as LoginActivity
        typeLogin(login, "demo-pass")

        val setup = next(login) as StartupCategorySetupActivity
        val rv = setup.findViewById<RecyclerView>(R.id.rv)
        until("categories") { rv.adapter!!.itemCount.takeIf { it > 2 } }
        rv.row(0).performClick()
        rv.row(rv.adapter!!.itemCount - 1).performClick()

        val home = next(setup) as HomeActivity
        until("Info") { home.supportFragmentManager.findFragmentByTag("home:info")?.takeIf { it is InfoFragment && it.isResumed } }
        assertEquals(xtreamUrl, ProviderAccountsStore.activeAccountNow(ctx)!!.baseUrl)
        assertTrue(AppPrefs.mediaCategorySetupDoneFlow(ctx).first())
        assertEquals(1, AppPrefs.csvToCategoryIds(AppPrefs.startupMovieCategoriesFlow(ctx).first()).size)

        // A second start goes straight to Home.
        assertTrue(next(launch()) is HomeActivity)
    }

    @Test fun aRefusedLoginStaysOnTheScreenAndSavesNothing() {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        typeLogin(login, "wrong")
        until("the answer") { login.findViewById<Button>(R.id.btnSave).takeIf { it.isEnabled } }
        assertNull(shadowOf(login).nextStartedActivity)
        assertFalse(ProviderAccountsStore.hasSavedAccountsNow(ctx))
    }

    @Test fun stalkerPortalLoginLeadsToStartupCategories() {
        val portal = MockWebServer().apply { dispatcher = StalkerPortalStub(); start() }
        val login = Robolectric.buildActivity(StalkerLoginActivity::class.java).setup().get()
        login.findViewById<EditText>(R.id.etPortalUrl).setText("http://127.0.0.1:${portal.port}/c/")
        login.findViewById<EditText>(R.id.etMacAddress).setText("00:1a:79:00:00:01")
        login.findViewById<CheckBox>(R.id.cbAllowInsecureHttp).isChecked = true
        login.findViewById<Button>(R.id.btnSave).performClick()
        assertTrue(next(login) is StartupCategorySetupActivity)
        val account = ProviderAccountsStore.activeAccountNow(ctx)!!
        assertEquals(ProviderType.STALKER to "00:1A:79:00:00:01", account.providerType to account.username)
        portal.shutdown()
    }

    @Test fun savedAccountsSwitchAndRemove() = runBlocking {
        val first = ProviderAccountsStore.saveAndActivate(ctx, ProviderType.XTREAM, xtreamUrl, "demo", "demo-pass").account
        val second = ProviderAccountsStore.saveAndActivate(ctx, ProviderType.XTREAM, "http://127.0.0.1:1/", "other", "x").account
        AppPrefs.saveStartupCategories(ctx, "", "")
        val accounts = Robolectric.buildActivity(ProviderAccountsActivity::class.java).setup().get()
        val rv = accounts.findViewById<RecyclerView>(R.id.rv)
        // Newest first: the second account, then the first, "Add provider", "Sign out".
        assertEquals(4, until("rows") { rv.adapter!!.itemCount.takeIf { it > 0 } })
        rv.row(1).performClick()
        assertTrue(next(accounts) is HomeActivity)
        assertEquals(first.id, ProviderAccountsStore.activeAccountNow(ctx)?.id)

        CatalogDatabase.get(ctx)
        rv.row(0).performLongClick()
        until("removal") { ProviderAccountsStore.accountsNow(ctx).takeIf { it.size == 1 } }
        assertEquals(first.id, ProviderAccountsStore.activeAccountNow(ctx)?.id)
        assertFalse(ctx.getDatabasePath(second.catalogDatabase).exists())
    }

    @Test fun homeMenuOpensASectionBackRevealsTheMenuAndExitAsks() = runBlocking {
        ProviderAccountsStore.saveAndActivate(ctx, ProviderType.XTREAM, xtreamUrl, "demo", "demo-pass")
        AppPrefs.saveStartupCategories(ctx, "", "")
        val home = next(launch()) as HomeActivity
        val menu = home.findViewById<RecyclerView>(R.id.leftMenu)
        until("Info") { home.supportFragmentManager.findFragmentByTag("home:info")?.takeIf { it.isResumed } }
        menu.row(6).performClick()
        val settings = until("Settings") { home.supportFragmentManager.findFragmentByTag("home:settings")?.takeIf { it is SettingsFragment && it.isResumed } }
        until("menu collapsed") { home.isMainMenuCollapsed.takeIf { it } }
        home.onBackPressedDispatcher.onBackPressed()
        assertFalse(home.isMainMenuCollapsed)

        // Settings' "Refresh now" enqueues the provider refresh.
        settings.requireView().findViewById<Button>(R.id.btnRefreshNow).performClick()
        val work = until("refresh work") {
            WorkManager.getInstance(ctx).getWorkInfosForUniqueWork("manual_content_refresh").get().singleOrNull()
        }
        assertEquals(WorkInfo.State.ENQUEUED, work.state)

        menu.row(0).performClick()
        until("Info again") { home.supportFragmentManager.primaryNavigationFragment as? InfoFragment }
        home.onBackPressedDispatcher.onBackPressed()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertTrue(until("exit") { home.isFinishing.takeIf { it } })
    }

    @Test fun settingsSavesATmdbLanguageThatABackupExportThenImportBringsBack() = runBlocking {
        ProviderAccountsStore.saveAndActivate(ctx, ProviderType.XTREAM, xtreamUrl, "demo", "demo-pass")
        AppPrefs.saveStartupCategories(ctx, "", "")
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        home.openSettings()
        val view = until("Settings") { home.supportFragmentManager.findFragmentByTag("home:settings")?.takeIf { it.isResumed }?.view }
        view.findViewById<EditText>(R.id.etTmdbLang).setText("de-DE")
        view.findViewById<Button>(R.id.btnSaveTmdb).performClick()
        until("saved") { runBlocking { AppPrefs.tmdbLangFlow(ctx).first() }.takeIf { it == "de-DE" } }

        // The document pickers answer with a file of this machine.
        val backup = Uri.fromFile(File(ctx.cacheDir, "backup.zip"))
        fun pick(button: Int) {
            view.findViewById<Button>(button).performClick()
            val request = shadowOf(home).nextStartedActivityForResult
            shadowOf(home).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(backup))
        }
        pick(R.id.btnBackupExport)
        until("export") { File(backup.path!!).takeIf { it.length() > 0 } }
        AppPrefs.setTmdbLang(ctx, "fr-FR")
        pick(R.id.btnBackupImport)
        assertEquals("de-DE", until("import") { runBlocking { AppPrefs.tmdbLangFlow(ctx).first() }.takeIf { it == "de-DE" } })
    }
}
