package com.example.tviptv.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.example.tviptv.AppPrefs
import com.example.tviptv.R
import com.example.tviptv.ServiceLocator
import com.example.tviptv.db.CatalogDatabase
import com.example.tviptv.db.CatalogType
import com.example.tviptv.goOnline
import com.example.tviptv.live.DvrScheduler
import com.example.tviptv.net.DeviceIdentityProfiles
import com.example.tviptv.net.NetworkModule
import com.example.tviptv.player.PlaybackSelectionStore
import com.example.tviptv.profiles.ProfilesStore
import com.example.tviptv.providers.ProviderAccountsStore
import com.example.tviptv.providers.ProviderType
import com.example.tviptv.stubs.CloudStub
import com.example.tviptv.stubs.StubData
import com.example.tviptv.stubs.XtreamStub
import com.example.tviptv.ui.network.DeviceCompatibilityActivity
import com.example.tviptv.ui.profiles.ProfilesActivity
import com.example.tviptv.ui.screens.MoviesHubFragment
import com.example.tviptv.ui.screens.RailPosterAdapter
import com.example.tviptv.ui.screens.SeriesFragment
import com.example.tviptv.ui.tv.ManageMediaCategoriesActivity
import java.io.File
import java.time.Duration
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

/** The screens Settings opens, started as Settings starts them, against the Xtream stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class SettingsScreensTest {
    private val ctx = ApplicationProvider.getApplicationContext<Context>()
    private val server = MockWebServer().apply { dispatcher = XtreamStub(); start() }

    init {
        CloudStub.start()
        goOnline(ctx)
    }

    @After fun stop() {
        CatalogDatabase.closeAll()
        NetworkModule.reset()
        ServiceLocator.clear()
        server.shutdown()
    }

    private fun signIn() = ProviderAccountsStore.saveAndActivate(ctx, ProviderType.XTREAM, "http://127.0.0.1:${server.port}", "demo", "demo-pass")
        .account.credentials()

    @Test fun hidingAMovieCategoryRemovesItFromTheCatalog() {
        val creds = signIn()
        val catalog = ServiceLocator.getCatalogRepository(ctx, creds)
        runBlocking { listOf(10L, 11L).forEach { catalog.ensureCategoryFresh(CatalogType.MOVIE, it) } }
        val activity = Robolectric.buildActivity(
            ManageMediaCategoriesActivity::class.java,
            Intent(ctx, ManageMediaCategoriesActivity::class.java).putExtra("extra_type", CatalogType.MOVIE.name),
        ).setup().get()
        val rv = activity.findViewById<RecyclerView>(R.id.rv)
        row(rv, 0).performClick()
        until { runBlocking { AppPrefs.movieCategoryWhitelistFlow(ctx).first() }.isNotEmpty() }
        assertEquals(listOf("Comedy"), runBlocking { catalog.listCategories(CatalogType.MOVIE) }.map { it.categoryName })

        // The Movies hub drops the hidden category's tile and titles; the Series hub's tiles follow the manager's order.
        runBlocking { AppPrefs.setSeriesCategoryWhitelist(ctx, "21,20") }
        assertEquals(listOf(listOf("CATEGORY_MOVIE:11"), listOf("MOVIE:2101")), hubRails(MoviesHubFragment(), "Movie categories", "All movies"))
        assertEquals(listOf(listOf("CATEGORY_SERIES:21", "CATEGORY_SERIES:20")), hubRails(SeriesFragment(), "Series categories"))
    }

    /** The keys of each hub section's titles, as the hub shows them. */
    private fun hubRails(hub: Fragment, vararg sections: String): List<List<String>> {
        val host = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        host.supportFragmentManager.beginTransaction().add(android.R.id.content, hub).commitNow()
        val left = host.findViewById<RecyclerView>(R.id.rvLeft)
        awaitMain("hub sections") { left.rowTexts(R.id.tvTitle).takeIf { it.containsAll(sections.toList()) } }
        return sections.map { section ->
            left.clickRow(R.id.tvTitle, section)
            (host.findViewById<RecyclerView>(R.id.rvRight).adapter as RailPosterAdapter).currentList.map { it.key }.filterNot { it.startsWith("SHOW_ALL") }
        }
    }

    @Test fun aSecondProfileIsAddedProtectedAndSwitchedToAndTrackChoicesFollowIt() {
        PlaybackSelectionStore.saveAudio(ctx, "MOVIE:2001", "en")
        val rv = Robolectric.buildActivity(ProfilesActivity::class.java).setup().get().findViewById<RecyclerView>(R.id.rv)
        row(rv, 1).performClick() // "Add profile"
        answer("Kids")
        until { rv.adapter!!.itemCount == 3 }
        row(rv, 1).performLongClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 1, 1L) // protect with PIN
        answer("2468")
        until { runBlocking { ProfilesStore.profiles(ctx) }.any { it.pin != null } }
        val kids = runBlocking { ProfilesStore.profiles(ctx) }.single { it.name == "Kids" }.id
        until { row(rv, 1).findViewById<TextView>(R.id.subtitle).text.isNotEmpty() }

        row(rv, 1).performClick()
        answer("1111")
        assertEquals(ProfilesStore.DEFAULT_PROFILE_ID, ProfilesStore.activeProfileIdNow(ctx))
        row(rv, 1).performClick()
        answer("2468")
        until { ProfilesStore.activeProfileIdNow(ctx) == kids }
        assertEquals(kids, runBlocking { ProfilesStore.activeProfileIdFlow(ctx).first() })
        assertNull(PlaybackSelectionStore.read(ctx, "MOVIE:2001").audioLanguage)
        PlaybackSelectionStore.saveAudio(ctx, "MOVIE:2001", "de")

        row(rv, 0).performClick() // back to the unprotected default profile
        until { ProfilesStore.activeProfileIdNow(ctx) == ProfilesStore.DEFAULT_PROFILE_ID }
        assertEquals("en", PlaybackSelectionStore.read(ctx, "MOVIE:2001").audioLanguage)
    }

    @Test fun aSavedPresetIsSentToTheProviderAndTheTestReportsItsAnswer() {
        val creds = signIn()
        val activity = Robolectric.buildActivity(DeviceCompatibilityActivity::class.java).setup().get()
        val mag = DeviceIdentityProfiles.presets.single { it.id == "mag254" }
        activity.findViewById<Spinner>(R.id.spIdentityPreset).setSelection(DeviceIdentityProfiles.presets.indexOf(mag))
        activity.findViewById<Button>(R.id.btnIdentitySave).performClick()
        assertTrue(runBlocking { ServiceLocator.getXtreamRepository(ctx, creds).validate() })
        assertEquals(mag.userAgent, server.takeRequest().getHeader("User-Agent"))

        val status = activity.findViewById<TextView>(R.id.tvIdentityTestStatus)
        activity.findViewById<Button>(R.id.btnIdentityTest).performClick()
        until { status.text.contains("HTTP") }
        assertEquals("MAG254: HTTP 200 OK", status.text.toString())
        assertEquals(mag.userAgent, server.takeRequest().getHeader("User-Agent"))
        // Auto-find takes the first preset the provider accepts.
        activity.findViewById<Button>(R.id.btnIdentityAutoFind).performClick()
        until { status.text.startsWith("Android TV") }
        assertEquals(0, activity.findViewById<Spinner>(R.id.spIdentityPreset).selectedItemPosition)
    }

    @Test fun aFinishedRecordingIsListedPlaysAndIsDeleted() {
        WorkManagerTestInitHelper.initializeTestWorkManager(ctx, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        val now = System.currentTimeMillis()
        val recording = DvrScheduler.schedule(ctx, 101, "Stub News 24", "Business Hour", now + 60_000L, now + 120_000L,
            "http://127.0.0.1:${server.port}/live/demo/demo-pass/101.ts")
        File(recording.filePath).writeBytes(StubData.media("sample.ts"))
        DvrScheduler.setStatus(ctx, recording.id, DvrScheduler.STATUS_DONE)

        val activity = Robolectric.buildActivity(DvrRecordingsActivity::class.java).setup().get()
        val rv = activity.findViewById<RecyclerView>(R.id.rv)
        assertEquals("Business Hour", row(rv, 0).findViewById<TextView>(R.id.title).text.toString())
        row(rv, 0).performClick()
        val played = shadowOf(activity).nextStartedActivity
        assertEquals(PlayerActivity::class.java.name, played.component!!.className)
        assertEquals(Uri.fromFile(File(recording.filePath)).toString(), played.getStringExtra(PlayerActivity.EXTRA_URL))

        row(rv, 0).performLongClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(DvrScheduler.list(ctx).isEmpty())
        assertFalse(File(recording.filePath).exists())
    }

    private fun row(rv: RecyclerView, position: Int): View {
        until { rv.findViewHolderForAdapterPosition(position) != null }
        return rv.findViewHolderForAdapterPosition(position)!!.itemView
    }

    /** Types [text] into the dialog field that is showing and confirms. */
    private fun answer(text: String) {
        until { ShadowDialog.getLatestDialog()?.isShowing == true && ShadowDialog.getLatestDialog().findViewById<EditText>(android.R.id.edit) != null }
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.findViewById<EditText>(android.R.id.edit)!!.setText(text)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        until { !dialog.isShowing }
    }

    /** Runs the main looper (frames included) until [done], for at most 10 s. */
    private fun until(done: () -> Boolean) {
        val end = System.nanoTime() + 10_000_000_000L
        while (!done()) {
            check(System.nanoTime() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(10)
        }
    }
}
