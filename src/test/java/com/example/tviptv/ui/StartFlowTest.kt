package com.example.tviptv.ui

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.Lifecycle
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
import com.example.tviptv.cloud.DevicePresenceManager
import com.example.tviptv.db.CatalogDatabase
import com.example.tviptv.epg.EpgDatabase
import com.example.tviptv.epg.EpgMappingEntity
import com.example.tviptv.goOnline
import com.example.tviptv.net.NetworkModule
import com.example.tviptv.providers.ProviderAccountsStore
import com.example.tviptv.providers.ProviderType
import com.example.tviptv.stubs.CloudStub
import com.example.tviptv.stubs.StalkerPortalStub
import com.example.tviptv.stubs.XtreamStub
import com.example.tviptv.subtitles.SubtitleSelection
import com.example.tviptv.subtitles.SubtitleStore
import com.example.tviptv.ui.screens.InfoFragment
import com.example.tviptv.ui.screens.SettingsFragment
import com.example.tviptv.ui.tv.StartupCategorySetupActivity
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import kotlinx.coroutines.test.resetMain
import kotlinx.coroutines.test.setMain
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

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
        // Home's Info sends a device heartbeat under a lock that lasts as long as this JVM, freed once the answer
        // reaches the main thread: the test ends only after that, or the next heartbeat (CloudApiTest's) waits forever.
        val heartbeat = MainScope().launch { DevicePresenceManager.heartbeat(ctx) }
        until("the device heartbeat") { heartbeat.takeIf { it.isCompleted } }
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
        signIn()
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

    /** Home with Settings open, once Settings has shown the stored values. */
    private fun openSettings(): Pair<HomeActivity, View> {
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        home.openSettings()
        val view = until("Settings") { home.supportFragmentManager.findFragmentByTag("home:settings")?.takeIf { it.isResumed }?.view }
        until("stored values") { view.findViewById<TextView>(R.id.tvLastSync).text.takeIf { it.isNotEmpty() } }
        return home to view
    }

    /** Settings' document picker answers with [file], a file of this machine. */
    private fun pick(home: HomeActivity, view: View, button: Int, file: File) {
        view.findViewById<Button>(button).performClick()
        val request = shadowOf(home).nextStartedActivityForResult
        shadowOf(home).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
    }

    /** The texts of the toasts shown after the first [since] (DeltaToast's message is its view's second child). */
    private fun toastsSince(since: Int): List<String> = shadowOf(ctx as Application).shownToasts.drop(since)
        .map { ((it.view as? ViewGroup)?.getChildAt(1) as? TextView)?.text.toString() }

    /** Runs [step] and waits for the toast its work ends with: one shown since then that starts with [text]. */
    private fun waitToast(text: String = "", step: () -> Unit) {
        val shown = ShadowToast.shownToastCount()
        step()
        try {
            until("toast $text") { toastsSince(shown).takeIf { toasts -> toasts.any { it.startsWith(text) } } }
        } catch (e: IllegalStateException) {
            throw IllegalStateException("${e.message}; toasts shown: ${toastsSince(shown)}", e)
        }
    }

    /** Clicks [button] and waits for the toast its work ends with. */
    private fun View.clickAndWaitToast(button: Int) = waitToast { findViewById<Button>(button).performClick() }

    private fun signIn() = runBlocking {
        ProviderAccountsStore.saveAndActivate(ctx, ProviderType.XTREAM, xtreamUrl, "demo", "demo-pass")
        AppPrefs.saveStartupCategories(ctx, "", "")
    }

    @Test fun settingsSavesATmdbLanguageThatABackupExportThenImportBringsBack() = runBlocking {
        signIn()
        val (home, view) = openSettings()
        view.findViewById<EditText>(R.id.etTmdbLang).setText("de-DE")
        view.clickAndWaitToast(R.id.btnSaveTmdb)

        // Each step waits for its own toast: the export's file has bytes before the ZIP is whole.
        val backup = File(ctx.cacheDir, "backup.zip")
        waitToast(ctx.getString(R.string.settings_backup_exported)) { pick(home, view, R.id.btnBackupExport, backup) }
        AppPrefs.setTmdbLang(ctx, "fr-FR")
        // The import ends with its toast; the guide mappings it brings back are written before it.
        waitToast(ctx.getString(R.string.settings_backup_imported)) { pick(home, view, R.id.btnBackupImport, backup) }
        assertEquals("de-DE", AppPrefs.tmdbLangFlow(ctx).first())

        // A backup whose guide mappings can't be read fails, and the mappings there are stay.
        val mapping = EpgMappingEntity("default", "xtream", 101L, "Stub News 24", "manual", "epgshare", "news.1", "News")
        EpgDatabase.get(ctx).mappingDao().upsert(mapping)
        val broken = File(ctx.cacheDir, "broken.zip")
        ZipOutputStream(broken.outputStream()).use { it.putNextEntry(ZipEntry("epg_mappings.json")); it.write("[{".toByteArray()) }
        val (again, settings) = openSettings()
        waitToast("Backup failed") { pick(again, settings, R.id.btnBackupImport, broken) }
        assertEquals(listOf(mapping), EpgDatabase.get(ctx).mappingDao().all())
    }

    @Test fun settingsLeftWhileItStillReadsItsValuesDoesNotCrash() = runBlocking {
        signIn()
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        until("Info") { home.supportFragmentManager.findFragmentByTag("home:info")?.takeIf { it.isResumed } }
        // The main thread's coroutines wait here for runCurrent(), so Settings can be left at a
        // chosen point: while it reads its stored values from a file not read yet (as after a restart).
        val main = StandardTestDispatcher()
        Dispatchers.setMain(main)
        try {
            AppPrefs.closeDataStore()
            home.openSettings()
            val settings = until("Settings") { home.supportFragmentManager.findFragmentByTag("home:settings")?.takeIf { it.isResumed } }
            main.scheduler.runCurrent()
            // Hidden as Home's menu hides a section when another is chosen.
            home.supportFragmentManager.beginTransaction().hide(settings).setMaxLifecycle(settings, Lifecycle.State.CREATED).commitNow()
            repeat(40) { main.scheduler.runCurrent(); shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(25) }
        } finally {
            Dispatchers.resetMain()
        }
        assertFalse(File(ctx.filesDir, "last_crash.txt").exists())
    }

    @Test fun everySettingsCardSavesWhatOpeningSettingsAgainShows() {
        signIn()
        val values = mapOf(
            R.id.cbTvShowEpg to false, R.id.cbTvShowLogo to false, R.id.etEpgTimeShiftMinutes to "90", R.id.cbTvCompact to true,
            R.id.cbTvBigFont to true, R.id.cbLastChannelToggle to true, R.id.cbDvrEnabled to true, R.id.spLiveBuffer to 1,
            R.id.spDecoderMode to 2, R.id.etMaxRetries to "5",
            R.id.etOsubApiKey to "osub-key", R.id.etOsubUser to "osub-user", R.id.etOsubPass to "osub-pass",
            R.id.cbSubOutline to false, R.id.etSubPaddingPct to "12", R.id.etSubDelayMs to "-500", R.id.etSubCacheDays to "7",
            R.id.etSubCacheMaxMb to "50", R.id.cbAudioAuto to false, R.id.etAudioLangs to "de,en",
            R.id.cbDoh to true, R.id.spDohProvider to 1, R.id.etTmdbApiKey to "tmdb-key", R.id.etTmdbLang to "de-DE"
        )
        fun View.shown(id: Int): Any = when (val v = findViewById<View>(id)) {
            is CheckBox -> v.isChecked
            is Spinner -> v.selectedItemPosition
            else -> (v as EditText).text.toString()
        }
        val (_, view) = openSettings()
        val size = view.findViewById<TextView>(R.id.tvSubSizeValue)
        val sizeBefore = size.text.toString()
        view.findViewById<Button>(R.id.btnSubBigger).performClick()
        until("bigger subtitles") { size.text.takeIf { it != sizeBefore } }

        // The subtitle languages are saved from their picker, with the auto-load checkbox.
        val subAuto = view.findViewById<CheckBox>(R.id.cbSubAuto).apply { toggle() }.isChecked
        val languagesButton = view.findViewById<Button>(R.id.btnSubtitleLanguages)
        val languagesBefore = languagesButton.text.toString()
        languagesButton.performClick()
        val picker = until("picker") { (ShadowDialog.getLatestDialog() as? AlertDialog)?.takeIf { it.isShowing } }
        picker.listView.performItemClick(null, 0, 0L)
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        val languages = languagesButton.text.toString().also { assertNotEquals(languagesBefore, it) }

        values.forEach { (id, value) ->
            when (val v = view.findViewById<View>(id)) {
                is CheckBox -> v.isChecked = value as Boolean
                is Spinner -> v.setSelection(value as Int)
                else -> (v as EditText).setText(value as String)
            }
        }
        val client = NetworkModule.okHttp(ctx)
        listOf(R.id.btnSaveTvPlayback, R.id.btnSaveOsub, R.id.btnSaveSubtitleStyle, R.id.btnSaveAudio, R.id.btnSaveNetwork, R.id.btnSaveTmdb)
            .forEach { view.clickAndWaitToast(it) }
        // The DoH switch gives new network clients.
        assertNotSame(client, NetworkModule.okHttp(ctx))
        until("languages stored") { runBlocking { AppPrefs.subtitleLangsFlow(ctx).first() }.takeIf { it.uppercase().replace(",", " \u2022 ") == languages } }

        val (_, again) = openSettings()
        assertEquals(values, values.mapValues { again.shown(it.key) })
        assertEquals(listOf(size.text.toString(), languages, subAuto), listOf(again.findViewById<TextView>(R.id.tvSubSizeValue).text.toString(),
            again.findViewById<Button>(R.id.btnSubtitleLanguages).text.toString(), again.findViewById<CheckBox>(R.id.cbSubAuto).isChecked))
    }

    @Test fun diagnosticsExportWritesTheReportWithoutCredentials() {
        signIn()
        File(ctx.filesDir, "last_crash.txt").writeText(
            "GET http://demo:demo-pass@host/live/demo/demo-pass/1.ts?username=demo&password=demo-pass&token=t0k\n" +
                "Authorization: Bearer t0k mac 00:1A:79:00:00:01"
        )
        val (home, view) = openSettings()
        val report = File(ctx.cacheDir, "diagnostics.txt")
        pick(home, view, R.id.btnExportDiagnostics, report)
        val text = until("report") { report.takeIf { it.length() > 0 }?.readText() }
        assertTrue(text, text.contains("App: 3.4.8 (54)") && text.contains("/live/***/***/1.ts"))
        assertEquals(listOf<String>(), listOf("demo-pass", "t0k", "=demo", "00:1A:79").filter { it in text })
    }

    @Test fun clearingTheCachesEmptiesThemAndGivesNewNetworkClients() = runBlocking {
        signIn()
        val files = listOf(File(ctx.cacheDir, "http_cache/a"), File(ctx.cacheDir, "coil_images/b"),
            File(ctx.filesDir, "subtitles/c.srt"), File(ctx.cacheDir, "subtitles/d.srt"), File(ctx.cacheDir, "subtitles_shift/e.srt"))
        files.forEach { it.parentFile!!.mkdirs(); it.writeText("x") }
        SubtitleStore.put(ctx, "movie:1", SubtitleSelection(files[2].path, "en"))
        val client = NetworkModule.okHttp(ctx)
        val (_, view) = openSettings()
        view.clickAndWaitToast(R.id.btnClearCache)
        view.clickAndWaitToast(R.id.btnClearSubCache)
        assertEquals(listOf<File>(), files.filter { it.exists() })
        assertTrue(SubtitleStore.mapFlow(ctx).first().isEmpty())
        assertNotSame(client, NetworkModule.okHttp(ctx))
    }
}
