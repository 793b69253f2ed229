/*
 * Exercises Home's TV section (TvFragment) and TvManageCategoriesActivity under Robolectric, with
 * MockWebServers answering as the Xtream provider and as every EpgSource's guide. The constructor
 * sets the guide URL properties and activates the demo account before any screen is hosted. @After
 * stops both servers and clears ServiceLocator, the catalog databases, NetworkModule and the EPG
 * database. Tests host TvFragment in a bare AppCompatActivity and read the categories and channels
 * straight from the adapters. They act through clicks, long-press action dialogs and key events,
 * and poll with waitFor until the asynchronous loads reach views, AppPrefs, EpgReminderScheduler
 * or LivePlaybackSessionStore.
 */
package com.example.tviptv.ui.screens

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import com.example.tviptv.AppPrefs
import com.example.tviptv.R
import com.example.tviptv.ServiceLocator
import com.example.tviptv.db.CatalogDatabase
import com.example.tviptv.epg.EpgReminderScheduler
import com.example.tviptv.epg.EpgSource
import com.example.tviptv.epg.resetEpgDatabase
import com.example.tviptv.goOnline
import com.example.tviptv.net.NetworkModule
import com.example.tviptv.providers.ProviderAccountsStore
import com.example.tviptv.providers.ProviderType
import com.example.tviptv.stubs.CloudStub
import com.example.tviptv.stubs.EpgGuideStub
import com.example.tviptv.stubs.StubData
import com.example.tviptv.stubs.XtreamStub
import com.example.tviptv.ui.LivePlaybackSessionStore
import com.example.tviptv.ui.MultiviewActivity
import com.example.tviptv.ui.PlayerActivity
import com.example.tviptv.ui.clickPosition
import com.example.tviptv.ui.tv.TvManageCategoriesActivity
import com.example.tviptv.ui.tv.TvManagePlainListAdapter
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import androidx.appcompat.app.AlertDialog as CompatDialog

/** Home's TV section hosted as Home hosts it, and the TV category manager, against the Xtream stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class TvFragmentTest {
    private val ctx = ApplicationProvider.getApplicationContext<Context>()
    private val server = MockWebServer().apply { dispatcher = XtreamStub(); start() }
    /**
     * Ends with a slash; expected stream URLs are this plus "live/<user>/<pass>/<id>.m3u8", e.g.
     * …/live/demo/demo-pass/102.m3u8.
     */
    private val base = "http://127.0.0.1:${server.port}/"
    private val guides = MockWebServer().apply { dispatcher = EpgGuideStub(); start() }

    init {
        CloudStub.start()
        goOnline(ctx)
        EpgSource.entries.forEach { System.setProperty("tviptv.epg.${it.id}.url", guides.url("/epg/${it.id}.xml").toString()) }
        ProviderAccountsStore.saveAndActivate(ctx, ProviderType.XTREAM, base, "demo", "demo-pass")
    }

    @After fun stop() {
        server.shutdown()
        guides.shutdown()
        ServiceLocator.clear()
        CatalogDatabase.closeAll()
        NetworkModule.reset()
        resetEpgDatabase(ctx)
    }

    /**
     * Each round advances the main looper's clock by 50 ms instead of only running due tasks, so
     * delayed posts also fire. After 20 s it throws IllegalStateException.
     */
    private fun waitFor(what: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!what()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(10)
        }
    }

    private fun hostTv(): AppCompatActivity {
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        // commitNow runs the transaction synchronously, so the fragment's views exist when this
        // returns.
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, TvFragment(), "home:tv").commitNow()
        return activity
    }

    private fun hostFavorites(): AppCompatActivity {
        val host = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        host.setTheme(R.style.Theme_TvIptv)
        host.supportFragmentManager.beginTransaction().add(android.R.id.content, FavoritesFragment()).commitNow()
        return host
    }

    /**
     * Reads item keys such as "LIVE:101" from the PosterAdapter snapshot instead of bound rows, so
     * no layout is needed.
     */
    private fun AppCompatActivity.favorites(): List<String> = (list(R.id.rvRight).adapter as PosterAdapter).snapshot().items.map { it.key }

    private fun AppCompatActivity.list(id: Int): RecyclerView = findViewById(id)

    private fun AppCompatActivity.channels(): List<RowItem> = (list(R.id.rvRight).adapter as SimpleRowAdapter).currentList

    /**
     * Binds a fresh view holder for each adapter position rather than reading laid-out children,
     * so every category is read even if it is off screen.
     */
    private fun AppCompatActivity.categories(): List<String> {
        val rv = list(R.id.rvLeft)
        val adapter = rv.adapter as CategoryAdapter
        return (0 until adapter.itemCount).map { i ->
            adapter.onCreateViewHolder(rv, 0).also { adapter.onBindViewHolder(it, i) }.title.text.toString()
        }
    }

    /**
     * findViewHolderForAdapterPosition gives null until that row is laid out, and the !! then
     * fails the test.
     */
    private fun AppCompatActivity.row(id: Int, position: Int) = list(id).findViewHolderForAdapterPosition(position)!!.itemView

    /**
     * Picks the item by its label text in the latest platform AlertDialog, so the order of actions
     * does not matter; if the label is missing, indexOf gives -1.
     */
    private fun chooseAction(label: Int) {
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        val labels = (0 until dialog.listView.adapter.count).map { dialog.listView.adapter.getItem(it).toString() }
        shadowOf(dialog).clickOnItem(labels.indexOf(ctx.getString(label)))
    }

    /**
     * Waits for a showing appcompat dialog that is not after, so each step of a dialog chain gets
     * the dialog it just opened and not the previous one.
     */
    private fun latestCompatDialog(after: Any?): CompatDialog {
        waitFor { ShadowDialog.getLatestDialog().let { it is CompatDialog && it !== after && it.isShowing } }
        return ShadowDialog.getLatestDialog() as CompatDialog
    }

    @Test fun listsCategoriesAndChannelsWithTheGuideAndPlaysAChannelWithTheZappingList() = runBlocking {
        val activity = hostTv()
        // Guide subtitles arrive after the channel list, so the test waits for at least one of
        // them.
        waitFor { activity.channels().any { it.subtitle != null } }
        assertEquals(listOf("News", "Sports", "Kids"), activity.categories())
        assertEquals(listOf("Stub News 24", "Stub World"), activity.channels().map { it.title })
        // The programme running now is the first in channel 101's schedule whose stop, in epoch
        // seconds, is later than the current time.
        val now = StubData.schedule(StubData.channel(101)!!).first { it.stopSec > System.currentTimeMillis() / 1000 }.title
        assertTrue(activity.channels()[0].subtitle!!.contains(now))
        // Showing the first category stores its id, "1", as the last TV category.
        assertEquals("1", AppPrefs.lastTvCategoryFlow(ctx).first())

        activity.row(R.id.rvRight, 1).performClick()
        waitFor { shadowOf(activity).peekNextStartedActivity() != null }
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(PlayerActivity::class.java.name, intent.component?.className)
        assertEquals("${base}live/demo/demo-pass/102.m3u8", intent.getStringExtra(PlayerActivity.EXTRA_URL))
        assertEquals("LIVE", intent.getStringExtra(PlayerActivity.EXTRA_CONTENT_TYPE))
        assertEquals("LIVE:102", intent.getStringExtra(PlayerActivity.EXTRA_CONTENT_KEY))
        // The zapping list is the whole category in order, and the index is the clicked row.
        assertArrayEquals(longArrayOf(101, 102), intent.getLongArrayExtra(PlayerActivity.EXTRA_LIVE_IDS))
        assertArrayEquals(arrayOf("Stub News 24", "Stub World"), intent.getStringArrayExtra(PlayerActivity.EXTRA_LIVE_TITLES))
        assertEquals(1, intent.getIntExtra(PlayerActivity.EXTRA_LIVE_INDEX, -1))

        // A channel without an EPG id shows the outside guide of its name, from the programme running now.
        ServiceLocator.getUnifiedEpgRepository(ctx, AppPrefs.credsFlow(ctx).first()!!).refreshAll(force = true)
        activity.row(R.id.rvLeft, 2).performClick()
        waitFor { activity.channels().singleOrNull()?.subtitle != null }
        val kids = activity.channels().single().subtitle!!
        // The subtitle itself is the assertion message, so a failure shows the text that was
        // found.
        assertTrue(kids, "Story Time" in kids && "Cartoon Breakfast" !in kids)
    }

    @Test fun guideShiftsAndSetsAReminderAndChannelActionsOpenMultiviewAndHide() = runBlocking {
        val activity = hostTv()
        waitFor { activity.channels().isNotEmpty() }
        val programme = StubData.schedule(StubData.channel(101)!!).first { it.stopSec > System.currentTimeMillis() / 1000 }

        // Channel actions → Info opens the guide; its offset button moves it by an hour.
        activity.row(R.id.rvRight, 0).performLongClick()
        chooseAction(R.string.runtime_info_4b631f69)
        val guide = latestCompatDialog(null)
        // The neutral button opens the list of time offsets.
        guide.getButton(DialogInterface.BUTTON_NEUTRAL).performClick()
        val offsets = latestCompatDialog(guide)
        // Position 6, which the next assertion expects to set a 60-minute shift.
        offsets.listView.performItemClick(null, 6, 6L)
        val shifted = latestCompatDialog(offsets)
        assertEquals(60, AppPrefs.epgTimeShiftMinutesFlow(ctx).first())
        // Expected start is the programme's start plus 3600 s, converted to ms and formatted as
        // HH:mm in the default locale, matching how the dialog prints times.
        val clock = SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date((programme.startSec + 3600) * 1000))
        assertTrue(shifted.listView.adapter.getItem(0).toString().startsWith(clock))

        // A programme offers the reminder, at the shifted time.
        shifted.listView.performItemClick(null, 0, 0L)
        // The first item of the programme's dialog sets the reminder.
        latestCompatDialog(shifted).listView.performItemClick(null, 0, 0L)
        val reminder = EpgReminderScheduler.list(ctx).single()
        assertEquals(101L to programme.title, reminder.streamId to reminder.title)
        // The reminder stores its start in milliseconds, including the one-hour shift.
        assertEquals((programme.startSec + 3600) * 1000, reminder.startMs)

        // Multiview gets the category's channels from the chosen one on.
        activity.row(R.id.rvRight, 1).performLongClick()
        chooseAction(R.string.multiview)
        // Multiview is started directly from the action, so no wait is needed here.
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(MultiviewActivity::class.java.name, intent.component?.className)
        // The intent carries only a session key; the channel ids and selection live in
        // LivePlaybackSessionStore.
        val session = LivePlaybackSessionStore.get(intent.getStringExtra(MultiviewActivity.EXTRA_SESSION))!!
        assertArrayEquals(longArrayOf(101, 102), session.ids)
        assertEquals(1, session.selectedIndex)

        // A favourite channel is listed in Favorites and plays from there; removed, it leaves the list.
        val catalog = ServiceLocator.getCatalogRepository(ctx, AppPrefs.credsFlow(ctx).first()!!)
        activity.row(R.id.rvRight, 0).performLongClick()
        chooseAction(R.string.runtime_add_to_favorites)
        // The predicate of waitFor is not a suspend function, so the flow is read inside
        // runBlocking.
        waitFor { runBlocking { catalog.observeLiveFavorites().first() }.isNotEmpty() }
        val favorites = hostFavorites()
        // A fresh host loads Favorites from scratch, so the new favourite must come from storage.
        waitFor { favorites.favorites() == listOf("LIVE:101") }
        favorites.list(R.id.rvRight).clickPosition(0)
        waitFor { shadowOf(favorites).peekNextStartedActivity() != null }
        assertEquals("${base}live/demo/demo-pass/101.m3u8", shadowOf(favorites).nextStartedActivity.getStringExtra(PlayerActivity.EXTRA_URL))
        activity.row(R.id.rvRight, 0).performLongClick()
        chooseAction(R.string.runtime_remove_from_favorites)
        waitFor { runBlocking { catalog.observeLiveFavorites().first() }.isEmpty() }
        // Another new host after the removal, so the empty list reflects stored state rather than
        // an earlier screen.
        val emptied = hostFavorites()
        waitFor { emptied.findViewById<View>(R.id.contentStatePanel).isVisible }
        assertEquals(emptyList<String>(), emptied.favorites())

        // Hide drops the channel from the list.
        activity.row(R.id.rvRight, 0).performLongClick()
        chooseAction(R.string.runtime_hide)
        waitFor { activity.channels().map { it.title } == listOf("Stub World") }
    }

    @Test fun managerHidesAndOrdersCategoriesAndTheSectionFollows() = runBlocking {
        val manager = Robolectric.buildActivity(TvManageCategoriesActivity::class.java).setup().get()
        val rv = manager.findViewById<RecyclerView>(R.id.rv)
        val adapter = rv.adapter as TvManagePlainListAdapter
        // Waits for all three rows and for the third row's view holder, which the focus move below
        // needs.
        waitFor { adapter.itemCount == 3 && rv.findViewHolderForAdapterPosition(2) != null }
        // Row 1 needs focus before the click, which toggles it to hidden.
        rv.findViewHolderForAdapterPosition(1)!!.itemView.apply { requestFocus(); performClick() }
        waitFor { adapter.currentRows().getOrNull(1)?.shown == false && rv.findViewHolderForAdapterPosition(2) != null }
        rv.findViewHolderForAdapterPosition(2)!!.itemView.requestFocus()
        // Two CHANNEL_UP presses move the focused row from position 2 to 0, giving ids 3, 1, 2.
        repeat(2) { manager.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_CHANNEL_UP)) }
        assertEquals(listOf(3L, 1L, 2L), adapter.currentRows().map { it.id })
        // The whitelist stores the shown ids in display order; 2 is hidden, so it reads "3,1".
        waitFor { runBlocking { AppPrefs.tvCategoryWhitelistFlow(ctx).first() } == "3,1" }

        val activity = hostTv()
        waitFor { activity.channels().isNotEmpty() }
        // The TV section follows the manager: Kids (3), then News (1), with Sports left out.
        assertEquals(listOf("Kids", "News"), activity.categories())

        // A touched row (touch mode: no row keeps focus) that the moves shifted toggles itself: the
        // hidden Sports (2) is shown again.
        rv.viewRootImpl.touchModeChanged(true)
        shadowOf(Looper.getMainLooper()).idle()
        rv.clickPosition(2)
        // Position 2 now holds the hidden Sports (id 2); clicking it shows it again, so the
        // whitelist becomes "3,1,2".
        waitFor { runBlocking { AppPrefs.tvCategoryWhitelistFlow(ctx).first() } == "3,1,2" }
    }
}
