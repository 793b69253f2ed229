/*
 * Exercises Home's Favorites and Search fragments, each hosted in the content view of a plain
 * AppCompatActivity, with a MockWebServer answering through XtreamStub as the active provider.
 * Tests act through the views by clicking rows and buttons. They then poll with until, which idles
 * the main looper until a lambda yields a non-null value, and they read row titles with rows,
 * which lays the list out first. Started activities are checked through Robolectric's shadow
 * intents. @After clears ServiceLocator, closes the catalog databases and resets NetworkModule so
 * the next test gets fresh instances, then stops the server.
 */
package com.example.tviptv.ui.screens

import android.content.Context
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import com.example.tviptv.R
import com.example.tviptv.ServiceLocator
import com.example.tviptv.db.CatalogDatabase
import com.example.tviptv.db.CatalogType
import com.example.tviptv.goOnline
import com.example.tviptv.library.ContentType
import com.example.tviptv.library.LibraryItem
import com.example.tviptv.library.LibraryStore
import com.example.tviptv.net.NetworkModule
import com.example.tviptv.providers.ProviderAccountsStore
import com.example.tviptv.providers.ProviderType
import com.example.tviptv.stubs.CloudStub
import com.example.tviptv.stubs.XtreamStub
import com.example.tviptv.ui.DetailsActivity
import com.example.tviptv.ui.EpisodesActivity
import com.example.tviptv.ui.PlayerActivity
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Home's Favorites and Search sections, hosted as Home hosts them, against the Xtream stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class FavoritesAndSearchTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    private val server = MockWebServer().apply { dispatcher = XtreamStub(); start() }

    init {
        CloudStub.start()
        goOnline(ctx)
        ProviderAccountsStore.saveAndActivate(ctx, ProviderType.XTREAM, "http://127.0.0.1:${server.port}/", "demo", "demo-pass")
    }

    @After fun stop() {
        ServiceLocator.clear()
        CatalogDatabase.closeAll()
        NetworkModule.reset()
        server.shutdown()
    }

    @Test fun aFavouriteShowsInFavoritesOpensAndBecomesRecent() {
        // The favourite is stored before the fragment is hosted, so the fragment's first load
        // already contains it.
        runBlocking { LibraryStore.toggleFavorite(ctx, LibraryItem("MOVIE:2001", ContentType.MOVIE, 2001, "Night Runner (2010)", containerExt = "mp4")) }
        val (activity, view) = host(FavoritesFragment())
        val right = view.findViewById<RecyclerView>(R.id.rvRight)
        // takeIf turns an empty list into null, so until keeps polling until rows are actually
        // bound.
        assertEquals(listOf("Night Runner (2010)"), until { rows(right).takeIf { it.isNotEmpty() } })

        right.getChildAt(0).performClick()
        // nextStartedActivity stays null until the click's work has started the player, so until
        // waits for it.
        val started = until { shadowOf(activity).nextStartedActivity }
        assertEquals(PlayerActivity::class.java.name, started.component?.className)
        assertEquals("MOVIE:2001", started.getStringExtra(PlayerActivity.EXTRA_CONTENT_KEY))
        // The URL is built from the active account and the item as
        // /movie/<user>/<pass>/<id>.<containerExt>; here that is demo, demo-pass, 2001 and mp4.
        assertTrue(started.getStringExtra(PlayerActivity.EXTRA_URL)!!.endsWith("/movie/demo/demo-pass/2001.mp4"))

        // Opening it put it on the recent list; nothing is watched yet.
        view.findViewById<RecyclerView>(R.id.rvLeft).also { layout(it) }.getChildAt(1).performClick()
        // The favourites' row stays shown until the recent list has loaded, so the heading is waited for.
        until { view.findViewById<TextView>(R.id.tvSectionHeading).text.takeIf { it == "Recent" } }
        // The recent list must show the movie that was just opened.
        assertEquals(listOf("Night Runner (2010)"), until { rows(right).takeIf { it.isNotEmpty() } })
        // The third section on the left is expected to show the content-state panel rather than
        // rows.
        view.findViewById<RecyclerView>(R.id.rvLeft).getChildAt(2).performClick()
        until { view.findViewById<View>(R.id.contentStatePanel).takeIf { it.visibility == View.VISIBLE } }
    }

    @Test fun searchFindsEachTypeRemembersQueriesAndOpensAResult() {
        // Home's provider bootstrap has loaded the category lists.
        runBlocking {
            // The repository is keyed by the active account's credentials. Categories of every
            // CatalogType are loaded before the fragment is hosted.
            val catalog = ServiceLocator.getCatalogRepository(ctx, ProviderAccountsStore.activeAccountNow(ctx)!!.credentials())
            CatalogType.entries.forEach { catalog.ensureCategoriesLoaded(it) }
        }
        val (activity, view) = host(SearchFragment())
        val results = view.findViewById<RecyclerView>(R.id.rvSearchResults)
        val empty = view.findViewById<TextView>(R.id.tvSearchEmpty)
        /** Searches [query] in [mode] and waits for [expected] rows. */
        fun search(mode: Int, query: String, expected: List<String>) {
            // mode is the view id of a type button; clicking it chooses what the search covers
            // before the query is typed.
            view.findViewById<View>(mode).performClick()
            view.findViewById<TextView>(R.id.etProviderSearch).text = query
            view.findViewById<View>(R.id.btnExecuteSearch).performClick()
            // Matching rows alone is not enough, because the previous results can equal expected
            // while a new search is still running; the progress indicator must also be hidden.
            until { rows(results).takeIf { it == expected && view.findViewById<View>(R.id.searchProgress).visibility != View.VISIBLE } }
        }

        search(R.id.btnSearchTv, "news 2", listOf("Stub News 24"))
        // A channel plays with the channels found as the player's list.
        results.getChildAt(0).performClick()
        val live = until { shadowOf(activity).nextStartedActivity }
        assertTrue(live.getStringExtra(PlayerActivity.EXTRA_URL)!!.endsWith("/live/demo/demo-pass/101.m3u8"))
        // The player's live list holds only the channels found, here the single id 101.
        assertEquals(listOf(101L), live.getLongArrayExtra(PlayerActivity.EXTRA_LIVE_IDS)!!.toList())
        // "RUNN" finding "Night Runner" shows that matching ignores case.
        search(R.id.btnSearchMovies, "RUNN", listOf("Night Runner"))
        // A long press opens the info page.
        results.getChildAt(0).performLongClick()
        val info = until { shadowOf(activity).nextStartedActivity }
        // Class name and id are paired so one assertion checks both; 0 is the fallback when the
        // extra is missing.
        assertEquals(DetailsActivity::class.java.name to 2001L, info.component?.className to info.getLongExtra("extra_id", 0))
        search(R.id.btnSearchSeries, "lights", listOf("Harbour Lights"))
        results.getChildAt(0).performClick()
        val started = until { shadowOf(activity).nextStartedActivity }
        assertEquals(EpisodesActivity::class.java.name, started.component?.className)
        assertEquals(300L, started.getLongExtra("extra_series_id", 0))

        search(R.id.btnSearchSeries, "zzz", emptyList())
        // With no matches the empty text quotes the query in curly quotes.
        assertEquals("No results for \u201czzz\u201d", empty.text.toString())

        // A blank query says so and lists the queries searched, newest first; one of them searches again.
        search(R.id.btnSearchSeries, " ", listOf("zzz", "lights", "RUNN", "news 2"))
        assertEquals("Empty query", empty.text.toString())
        // Row 1 is "lights"; clicking it runs that query again, so the results become Harbour
        // Lights.
        results.getChildAt(1).performClick()
        until { rows(results).takeIf { it == listOf("Harbour Lights") } }
    }

    /**
     * Titles last read by rows; until prints them when it times out.
     */
    private var lastRows = emptyList<String>()

    /**
     * The theme is set after setup but before the fragment is added, so the fragment inflates with
     * the app theme. commitNow attaches the fragment at once, which lets requireView succeed right
     * away.
     */
    private fun host(fragment: Fragment): Pair<AppCompatActivity, View> {
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        activity.setTheme(R.style.Theme_TvIptv)
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        return activity to fragment.requireView()
    }

    private fun layout(rv: RecyclerView) {
        // A fixed exact 1200×800 size makes the RecyclerView create child views for the visible
        // rows; without it, childCount stays zero.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1200, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY))
        rv.layout(0, 0, 1200, 800)
    }

    private fun rows(rv: RecyclerView): List<String> {
        layout(rv)
        // Row layouts differ, so the title view is looked up by id title first and by tvTitle
        // otherwise.
        return (0 until rv.childCount).map { rv.getChildAt(it).let { row -> row.findViewById(R.id.title) ?: row.findViewById<TextView>(R.id.tvTitle) }.text.toString() }
            .also { lastRows = it }
    }

    /** Idles the main looper until [value] gives non-null, for up to 20 s. */
    private fun <T> until(value: () -> T?): T {
        // The deadline is 20 s from the first call. On expiry, check throws IllegalStateException
        // with the last rows seen.
        val end = System.currentTimeMillis() + 20_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            value()?.let { return it }
            check(System.currentTimeMillis() < end) { "timed out; rows shown: ${lastRows}" }
            Thread.sleep(20)
        }
    }
}
