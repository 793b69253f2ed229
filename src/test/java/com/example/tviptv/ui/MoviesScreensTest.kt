/*
 * Exercises the movies hub, the movie grid activity and the details activity against an XtreamStub
 * MockWebServer and CloudStub. Each test instance starts the server, then saves and activates an
 * Xtream account that points at it and keeps that account's credentials. Tests that need stored
 * movies call seedMovies first. After each test, stop shuts the server and clears the
 * ServiceLocator, the catalog databases and the network module, so nothing carries over. The hub
 * tests host MoviesHubFragment in a bare FragmentActivity, check the intents it starts, and then
 * build MoviesSectionActivity from those intents.
 */
package com.example.tviptv.ui

import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.view.children
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import com.example.tviptv.R
import com.example.tviptv.ServiceLocator
import com.example.tviptv.db.CatalogDatabase
import com.example.tviptv.db.CatalogType
import com.example.tviptv.faza3.PinStore
import com.example.tviptv.goOnline
import com.example.tviptv.library.ContinueEntry
import com.example.tviptv.library.LibraryStore
import com.example.tviptv.net.NetworkModule
import com.example.tviptv.providers.ProviderAccountsStore
import com.example.tviptv.providers.ProviderType
import com.example.tviptv.stubs.CloudStub
import com.example.tviptv.stubs.XtreamStub
import com.example.tviptv.ui.screens.MoviesHubFragment
import com.example.tviptv.ui.screens.PosterAdapter
import com.example.tviptv.ui.screens.RailPosterAdapter
import com.example.tviptv.util.WatchStateStore
import java.time.Duration
import kotlinx.coroutines.flow.first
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
import org.robolectric.shadows.ShadowDialog

/** Movies hub, movie grid and details, against the Xtream and cloud stand-ins. */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class MoviesScreensTest {
    private val ctx = ApplicationProvider.getApplicationContext<Context>()
    /**
     * The server starts when the instance is built. JUnit builds a new instance for each test, so
     * each test gets its own server and port.
     */
    private val server = MockWebServer().apply { dispatcher = XtreamStub(); start() }
    /**
     * Kotlin runs property initialisers in declaration order, so server.port is already known
     * here. CloudStub and goOnline also run before the account is saved.
     */
    private val creds = run {
        CloudStub.start()
        goOnline(ctx)
        ProviderAccountsStore.saveAndActivate(ctx, ProviderType.XTREAM, "http://127.0.0.1:${server.port}/", "demo", "demo-pass")
            .account.credentials()
    }

    /**
     * Runs after each test. Clearing the ServiceLocator and closing every CatalogDatabase keeps
     * one test's repositories and data out of the next.
     */
    @After fun stop() {
        server.shutdown(); ServiceLocator.clear(); CatalogDatabase.closeAll(); NetworkModule.reset()
    }

    /**
     * Fills movie categories 10 and 11 through the repository built from creds and blocks until
     * both are done. The grid and details tests read those rows.
     */
    private fun seedMovies() = runBlocking {
        val repo = ServiceLocator.getCatalogRepository(ctx, creds)
        repo.ensureCategoryFresh(CatalogType.MOVIE, 10)
        repo.ensureCategoryFresh(CatalogType.MOVIE, 11)
    }

    /**
     * Reads titles from the PosterAdapter's snapshot rather than from bound row views.
     */
    private fun gridTitles(activity: android.app.Activity) =
        (activity.findViewById<RecyclerView>(R.id.rv).adapter as PosterAdapter).snapshot().items.map { it.title }

    @Test fun hubShowsRailsAndCategoriesAndACategoryOpensItsGrid() {
        val host = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        host.supportFragmentManager.beginTransaction().add(android.R.id.content, MoviesHubFragment()).commitNow()
        val left = host.findViewById<RecyclerView>(R.id.rvLeft)
        // Waits until the left list shows both the Popular rail and the Movie categories row.
        awaitMain("hub sections") { left.rowTexts(R.id.tvTitle).takeIf { "Popular" in it && "Movie categories" in it } }

        left.clickRow(R.id.tvTitle, "Movie categories")
        val right = host.findViewById<RecyclerView>(R.id.rvRight)
        val rail = right.adapter as RailPosterAdapter
        // positionOfKey finds the poster for category 10 by its key. The click is then checked to
        // start MoviesSectionActivity with the provider-category kind.
        right.clickPosition(rail.positionOfKey("CATEGORY_MOVIE:10"))
        val started = shadowOf(host).nextStartedActivity
        assertEquals(MoviesSectionActivity::class.java.name, started.component?.className)
        assertEquals(MoviesSectionActivity.KIND_PROVIDER_CATEGORY, started.getStringExtra(MoviesSectionActivity.EXTRA_KIND))

        // The grid starts on the (empty) cached category and shows its movies once the background refresh stored them.
        val grid = Robolectric.buildActivity(MoviesSectionActivity::class.java, started).setup().get()
        // The titles are compared after sorting, so the grid's own ordering does not matter to
        // this check.
        awaitMain("category movies") { gridTitles(grid).sorted().takeIf { it == listOf("Iron Harbor (2018)", "Night Runner (2010)") } }
    }

    @Test fun aCloudRailOpensItsTitlesAndTheHeroShowsTheFocusedMovie() {
        val host = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        host.supportFragmentManager.beginTransaction().add(android.R.id.content, MoviesHubFragment()).commitNow()
        val left = host.findViewById<RecyclerView>(R.id.rvLeft)
        awaitMain("hub sections") { left.rowTexts(R.id.tvTitle).takeIf { "Popular" in it } }

        left.clickRow(R.id.tvTitle, "Popular")
        val right = host.findViewById<RecyclerView>(R.id.rvRight)
        right.rowTexts(R.id.tvTitle)
        // Focusing the first poster of the Popular rail fills the hero's title and its meta line
        // of year and rating.
        right.findViewHolderForAdapterPosition(0)!!.itemView.requestFocus()
        assertEquals("Inception (2010)", host.findViewById<TextView>(R.id.tvHeroTitle).text.toString())
        assertEquals("2010 • ★ 8.4", host.findViewById<TextView>(R.id.tvHeroMeta).text.toString())

        // The SHOW_ALL:popular entry opens the whole rail. Its intent carries the cloud-rail kind
        // and the rail key, and the grid then lists the rail's titles in rail order.
        right.clickPosition((right.adapter as RailPosterAdapter).positionOfKey("SHOW_ALL:popular"))
        val started = shadowOf(host).nextStartedActivity
        assertEquals(MoviesSectionActivity.KIND_CLOUD_RAIL, started.getStringExtra(MoviesSectionActivity.EXTRA_KIND))
        assertEquals("popular", started.getStringExtra(MoviesSectionActivity.EXTRA_RAIL_KEY))
        val grid = Robolectric.buildActivity(MoviesSectionActivity::class.java, started).setup().get()
        awaitMain("rail titles") { gridTitles(grid).takeIf { it == listOf("Inception (2010)", "The Matrix (1999)", "Dune (2021)") } }
    }

    @Test fun gridSortsAndFiltersByYear() {
        seedMovies()
        val intent = Intent(ctx, MoviesSectionActivity::class.java)
            .putExtra(MoviesSectionActivity.EXTRA_KIND, MoviesSectionActivity.KIND_PROVIDER_DEFAULT)
        val grid = Robolectric.buildActivity(MoviesSectionActivity::class.java, intent).setup().get()
        val menu = grid.findViewById<RecyclerView>(R.id.rvMenu)
        // With the default kind, the grid shows all three seeded movies, and the 2015 one comes
        // first.
        awaitMain("recent first") { gridTitles(grid).takeIf { it.size == 3 } }
        assertEquals("The Lost Umbrella (2015)", gridTitles(grid).first())
        // The menu is treated as ready once its year rows appear.
        awaitMain("menu") { menu.rowTexts(R.id.tvTitle).takeIf { "2018" in it } }

        // Each click narrows the grid left by the one before. A–Z sorts all three, Action then
        // keeps two, and 2010 leaves one, so the year filter applies within the chosen category.
        menu.clickRow(R.id.tvTitle, "Sort: A–Z")
        awaitMain("A-Z") { gridTitles(grid).takeIf { it == listOf("Iron Harbor (2018)", "Night Runner (2010)", "The Lost Umbrella (2015)") } }
        menu.clickRow(R.id.tvTitle, "Action")
        awaitMain("category") { gridTitles(grid).takeIf { it == listOf("Iron Harbor (2018)", "Night Runner (2010)") } }
        menu.clickRow(R.id.tvTitle, "2010")
        awaitMain("year within the category") { gridTitles(grid).takeIf { it == listOf("Night Runner (2010)") } }
    }

    @Test fun posterActionsRenameAndLockAMovie() {
        seedMovies()
        val intent = Intent(ctx, MoviesSectionActivity::class.java)
            .putExtra(MoviesSectionActivity.EXTRA_KIND, MoviesSectionActivity.KIND_PROVIDER_CATEGORY).putExtra(MoviesSectionActivity.EXTRA_CATEGORY_ID, 11L)
        val grid = Robolectric.buildActivity(MoviesSectionActivity::class.java, intent).setup().get()
        val rv = grid.findViewById<RecyclerView>(R.id.rv)
        awaitMain("movie") { rv.rowTexts(R.id.tvTitle).takeIf { it == listOf("The Lost Umbrella (2015)") } }
        // Long-presses the first poster, idles the looper for one second, then clicks entry which
        // in the latest dialog, which is the poster's action menu.
        fun menu(which: Int): AlertDialog {
            // A long press; the click it swallows expires before the next one.
            rv.findViewHolderForAdapterPosition(0)!!.itemView.performLongClick()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            return (ShadowDialog.getLatestDialog() as AlertDialog).also { it.listView.performItemClick(null, which, which.toLong()) }
        }
        // Picks a menu entry that opens a second dialog and waits until the latest dialog is no
        // longer the menu. It then types input into that dialog's first EditText and presses the
        // positive button.
        fun action(which: Int, input: String): AlertDialog {
            val menu = menu(which)
            return awaitMain("dialog") { (ShadowDialog.getLatestDialog() as AlertDialog).takeIf { it !== menu } }
                .also { it.editText().setText(input); it.getButton(AlertDialog.BUTTON_POSITIVE).performClick() }
        }

        // In this menu, entry 2 renames the movie; the year stays appended after the new title.
        action(2, "Rainy Day")
        awaitMain("renamed") { rv.rowTexts(R.id.tvTitle).takeIf { it == listOf("Rainy Day (2015)") } }
        // Entry 4 marks the movie watched. The badge is read from the first child row once it is
        // visible.
        menu(4)
        val badge = awaitMain("watched badge") {
            rv.rowTexts(R.id.tvTitle)
            rv.getChildAt(0).findViewById<TextView>(R.id.tvWatchedBadge).takeIf { it.visibility == android.view.View.VISIBLE }
        }
        assertEquals("WATCHED", badge.text.toString())

        // Locking sets the PIN first; opening the locked movie asks for it and a wrong PIN opens nothing.
        val lock = action(5, "1234")
        // takeIf { it } turns false into null, so a missing PIN counts as not yet.
        awaitMain("locked") { PinStore.hasPin(ctx).takeIf { it } }
        rv.clickPosition(0)
        // ShadowDialog only reports the latest dialog, so each new PIN prompt is told apart from
        // the previous dialog by identity.
        val ask = awaitMain("PIN") { (ShadowDialog.getLatestDialog() as AlertDialog).takeIf { it !== lock } }
        ask.editText().setText("0000"); ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        rv.clickPosition(0)
        val again = awaitMain("PIN") { (ShadowDialog.getLatestDialog() as AlertDialog).takeIf { it !== ask } }
        // Checked after the wrong PIN and the second click: no activity has been started.
        assertEquals(null, shadowOf(grid).nextStartedActivity)
        again.editText().setText("1234"); again.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // The right PIN starts PlayerActivity.
        assertEquals(PlayerActivity::class.java.name, awaitMain("player") { shadowOf(grid).nextStartedActivity }.component?.className)

        // Info → Play asks for the PIN too; a wrong one plays nothing.
        menu(1)
        // Entry 1 started DetailsActivity from the grid; that intent is taken and the activity is
        // built here.
        val info = Robolectric.buildActivity(DetailsActivity::class.java, shadowOf(grid).nextStartedActivity).setup().get()
        info.findViewById<android.view.View>(R.id.btnPlay).performClick()
        // The prompt must also be showing, not just a different dialog object from the one before.
        val prompt = awaitMain("details PIN") { (ShadowDialog.getLatestDialog() as AlertDialog).takeIf { it !== again && it.isShowing } }
        prompt.editText().setText("0000"); prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Idles the main looper so anything the wrong PIN would start has run before the check.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(null, shadowOf(info).nextStartedActivity)
    }

    /**
     * Walks the dialog's view tree breadth-first, one level per sequence step, and stops at a
     * level with no views. It returns the first EditText found and throws if there is none.
     */
    private fun AlertDialog.editText(): EditText = window!!.decorView.let { root ->
        generateSequence(listOf(root)) { views -> views.flatMap { (it as? ViewGroup)?.children?.toList().orEmpty() }.takeIf { it.isNotEmpty() } }
            .flatten().filterIsInstance<EditText>().first()
    }

    @Test fun detailsPlayAMovieFromItsContinuePositionAndMarkItFavouriteAndWatched() {
        seedMovies()
        // The extras use literal keys. MOVIE:2002 ties favourites, continue watching and watched
        // state to the same movie.
        val intent = Intent(ctx, DetailsActivity::class.java)
            .putExtra("extra_type", "MOVIE").putExtra("extra_id", 2002L).putExtra("extra_key", "MOVIE:2002")
            .putExtra("extra_title", "Iron Harbor").putExtra("extra_year", 2018)
        val screen = Robolectric.buildActivity(DetailsActivity::class.java, intent).setup()
        val details = screen.get()

        details.findViewById<android.view.View>(R.id.btnFavorite).performClick()
        // Reads the first value of the favourites flow on each round until it lists MOVIE:2002.
        awaitMain("favourite") { runBlocking { LibraryStore.favoritesFlow(ctx).first() }.takeIf { list -> list.any { it.key == "MOVIE:2002" } } }

        // Left at one minute of ten: play resumes there.
        runBlocking { LibraryStore.updateContinue(ctx, ContinueEntry("MOVIE:2002", 60_000L, 600_000L)) }
        details.findViewById<android.view.View>(R.id.btnPlay).performClick()
        val player = awaitMain("player") { shadowOf(details).nextStartedActivity }
        assertEquals(PlayerActivity::class.java.name, player.component?.className)
        assertEquals("MOVIE", player.getStringExtra(PlayerActivity.EXTRA_CONTENT_TYPE))
        assertEquals("MOVIE:2002", player.getStringExtra(PlayerActivity.EXTRA_CONTENT_KEY))
        // The stream URL is built from the account's user, password and the movie id, with the
        // .mkv extension.
        assertTrue(player.getStringExtra(PlayerActivity.EXTRA_URL)!!.endsWith("/movie/demo/demo-pass/2002.mkv"))
        // A default of -1 makes a missing extra fail this check.
        assertEquals(60_000L, player.getLongExtra(PlayerActivity.EXTRA_START_POS_MS, -1L))

        // The player marked it watched near its end: back on the details, the button offers the opposite.
        WatchStateStore.setWatched(ctx, "MOVIE:2002", true)
        // The activity is paused and resumed after the watched state was set directly in
        // WatchStateStore, and the button label is read afterwards.
        screen.pause().resume()
        val watched = details.findViewById<TextView>(R.id.btnWatched)
        assertEquals("Mark as unwatched", watched.text.toString())
        // Clicking the button flips the state back, which the store then reports.
        watched.performClick()
        assertEquals(false, WatchStateStore.isWatched(ctx, "MOVIE:2002"))
    }
}
