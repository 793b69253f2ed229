/*
 * Drives the EPG mapping and reminder screens under Robolectric, with one MockWebServer answering
 * through XtreamStub as the active provider and another serving each EpgSource's guide XML. The
 * constructor points every source's URL property at the guide server and activates a demo Xtream
 * account, so this must happen before any screen is built. Each test builds its activity, clicks
 * rows by title through click, then checks what was stored. @After shuts both servers and clears
 * ServiceLocator and the EPG database so the next test starts empty.
 */
package com.example.tviptv.ui.epg

import android.content.Context
import android.content.Intent
import android.os.Looper
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import com.example.tviptv.AppPrefs
import com.example.tviptv.R
import com.example.tviptv.ServiceLocator
import com.example.tviptv.epg.EpgReminder
import com.example.tviptv.epg.EpgReminderScheduler
import com.example.tviptv.epg.EpgSource
import com.example.tviptv.epg.resetEpgDatabase
import com.example.tviptv.goOnline
import com.example.tviptv.providers.ProviderAccountsStore
import com.example.tviptv.providers.ProviderType
import com.example.tviptv.stubs.EpgGuideStub
import com.example.tviptv.stubs.XtreamStub
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class EpgMappingsActivityTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    private val provider = MockWebServer().apply { dispatcher = XtreamStub(); start() }
    private val guides = MockWebServer().apply { dispatcher = EpgGuideStub(); start() }

    init {
        goOnline(ctx)
        // Each source's guide URL is read from a "tviptv.epg.<id>.url" property, so pointing all
        // of them at the local guide server keeps guide fetches off the network.
        EpgSource.entries.forEach { System.setProperty("tviptv.epg.${it.id}.url", guides.url("/epg/${it.id}.xml").toString()) }
        ProviderAccountsStore.saveAndActivate(ctx, ProviderType.XTREAM, "http://127.0.0.1:${provider.port}/", "demo", "demo-pass")
    }

    @After fun stop() {
        provider.shutdown(); guides.shutdown(); ServiceLocator.clear(); resetEpgDatabase(ctx)
    }

    /** Lets the screen's coroutines (main thread and IO) finish, then clicks the row whose title is [title]. */
    private fun click(rv: RecyclerView, title: String) {
        // Up to 300 rounds of about 50 ms each, roughly 15 s, because rows appear only after
        // coroutines on the main looper and on IO have finished.
        repeat(300) {
            shadowOf(Looper.getMainLooper()).idle()
            // Robolectric does not lay the list out by itself; without this measure and layout,
            // childCount stays zero and no row can be found.
            rv.measure(0, 0); rv.layout(0, 0, 1000, 2000)
            (0 until rv.childCount).map { rv.getChildAt(it) }
                .firstOrNull { it.findViewById<android.widget.TextView>(R.id.title).text == title }
                ?.let { it.performClick(); shadowOf(Looper.getMainLooper()).idle(); return }
            Thread.sleep(50)
        }
        // The failure lists the titles bound so far and the adapter's item count, which shows
        // whether data arrived but rows were never laid out.
        error("no row $title in " + (0 until rv.childCount).map { rv.getChildAt(it).findViewById<android.widget.TextView>(R.id.title).text } + " adapter=" + rv.adapter?.itemCount)
    }

    @Test fun manualMappingPickedOnTheScreenChangesTheChannelsGuide() = runBlocking {
        val intent = Intent(ctx, EpgMappingsActivity::class.java)
            .putExtra(EpgMappingsActivity.EXTRA_STREAM_ID, 101L)
            .putExtra(EpgMappingsActivity.EXTRA_CHANNEL_NAME, "Stub News 24")
        val activity = Robolectric.buildActivity(EpgMappingsActivity::class.java, intent).setup().get()
        click(activity.findViewById(R.id.rvSources), "MojTV")
        click(activity.findViewById(R.id.rvResults), "Stub News 24")
        // The repository is looked up with the active account's credentials.
        val repo = ServiceLocator.getUnifiedEpgRepository(ctx, AppPrefs.credsFlow(ctx).first()!!)
        // Each round that has not yet seen a MANUAL mapping idles the main looper and sleeps 50
        // ms, giving the screen's save time to land before listings are read; there are at most
        // 100 rounds.
        repeat(100) { if (repo.currentMapping(101)?.mode == "MANUAL") return@repeat; shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(50) }
        // Once stream 101 is mapped to MojTV by hand, its listings are expected to be MojTV's
        // programmes.
        assertEquals(listOf("MojTV Morning", "MojTV Noon"), repo.listings(101, "Stub News 24").map { it.title })
    }

    @Test fun remindersScreenListsAndRemovesAReminder() {
        // One hour ahead, so the reminder is still in the future when the screen lists it.
        val start = System.currentTimeMillis() + 3_600_000L
        EpgReminderScheduler.add(ctx, EpgReminder(102, "Stub World", "World Desk", start, start + 3_600_000L))
        val activity = Robolectric.buildActivity(EpgRemindersActivity::class.java).setup().get()
        // Clicking the reminder's row removes it, so the scheduler's list is expected to be empty
        // afterwards.
        click(activity.findViewById(R.id.rv), "World Desk")
        assertEquals(emptyList<EpgReminder>(), EpgReminderScheduler.list(ctx))
    }
}
