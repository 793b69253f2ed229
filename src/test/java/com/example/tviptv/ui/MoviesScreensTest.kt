package com.example.tviptv.ui

import android.content.Context
import android.content.Intent
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import com.example.tviptv.R
import com.example.tviptv.ServiceLocator
import com.example.tviptv.db.CatalogDatabase
import com.example.tviptv.db.CatalogType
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

/** Movies hub, movie grid and details, against the Xtream and cloud stand-ins. */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class MoviesScreensTest {
    private val ctx = ApplicationProvider.getApplicationContext<Context>()
    private val server = MockWebServer().apply { dispatcher = XtreamStub(); start() }
    private val creds = run {
        CloudStub.start()
        goOnline(ctx)
        ProviderAccountsStore.saveAndActivate(ctx, ProviderType.XTREAM, "http://127.0.0.1:${server.port}/", "demo", "demo-pass")
            .account.credentials()
    }

    @After fun stop() {
        server.shutdown(); ServiceLocator.clear(); CatalogDatabase.closeAll(); NetworkModule.reset()
    }

    private fun seedMovies() = runBlocking {
        val repo = ServiceLocator.getCatalogRepository(ctx, creds)
        repo.ensureCategoryFresh(CatalogType.MOVIE, 10)
        repo.ensureCategoryFresh(CatalogType.MOVIE, 11)
    }

    private fun gridTitles(activity: android.app.Activity) =
        (activity.findViewById<RecyclerView>(R.id.rv).adapter as PosterAdapter).snapshot().items.map { it.title }

    @Test fun hubShowsRailsAndCategoriesAndACategoryOpensItsGrid() {
        val host = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        host.supportFragmentManager.beginTransaction().add(android.R.id.content, MoviesHubFragment()).commitNow()
        val left = host.findViewById<RecyclerView>(R.id.rvLeft)
        awaitMain("hub sections") { left.rowTexts(R.id.tvTitle).takeIf { "Popular" in it && "Movie categories" in it } }

        left.clickRow(R.id.tvTitle, "Movie categories")
        val right = host.findViewById<RecyclerView>(R.id.rvRight)
        val rail = right.adapter as RailPosterAdapter
        right.clickPosition(rail.positionOfKey("CATEGORY_MOVIE:10"))
        val started = shadowOf(host).nextStartedActivity
        assertEquals(MoviesSectionActivity::class.java.name, started.component?.className)
        assertEquals(MoviesSectionActivity.KIND_PROVIDER_CATEGORY, started.getStringExtra(MoviesSectionActivity.EXTRA_KIND))

        // The grid starts on the (empty) cached category and shows its movies once the background refresh stored them.
        val grid = Robolectric.buildActivity(MoviesSectionActivity::class.java, started).setup().get()
        awaitMain("category movies") { gridTitles(grid).sorted().takeIf { it == listOf("Iron Harbor (2018)", "Night Runner (2010)") } }
    }

    @Test fun gridSortsAndFiltersByYear() {
        seedMovies()
        val intent = Intent(ctx, MoviesSectionActivity::class.java)
            .putExtra(MoviesSectionActivity.EXTRA_KIND, MoviesSectionActivity.KIND_PROVIDER_DEFAULT)
        val grid = Robolectric.buildActivity(MoviesSectionActivity::class.java, intent).setup().get()
        val menu = grid.findViewById<RecyclerView>(R.id.rvMenu)
        awaitMain("recent first") { gridTitles(grid).takeIf { it.size == 3 } }
        assertEquals("The Lost Umbrella (2015)", gridTitles(grid).first())
        awaitMain("menu") { menu.rowTexts(R.id.tvTitle).takeIf { "2018" in it } }

        menu.clickRow(R.id.tvTitle, "Sort: A–Z")
        awaitMain("A-Z") { gridTitles(grid).takeIf { it == listOf("Iron Harbor (2018)", "Night Runner (2010)", "The Lost Umbrella (2015)") } }
        menu.clickRow(R.id.tvTitle, "Action")
        awaitMain("category") { gridTitles(grid).takeIf { it == listOf("Iron Harbor (2018)", "Night Runner (2010)") } }
        menu.clickRow(R.id.tvTitle, "2010")
        awaitMain("year within the category") { gridTitles(grid).takeIf { it == listOf("Night Runner (2010)") } }
    }

    @Test fun detailsPlayAMovieFromItsContinuePositionAndMarkItFavouriteAndWatched() {
        seedMovies()
        val intent = Intent(ctx, DetailsActivity::class.java)
            .putExtra("extra_type", "MOVIE").putExtra("extra_id", 2002L).putExtra("extra_key", "MOVIE:2002")
            .putExtra("extra_title", "Iron Harbor").putExtra("extra_year", 2018)
        val details = Robolectric.buildActivity(DetailsActivity::class.java, intent).setup().get()

        details.findViewById<android.view.View>(R.id.btnFavorite).performClick()
        awaitMain("favourite") { runBlocking { LibraryStore.favoritesFlow(ctx).first() }.takeIf { list -> list.any { it.key == "MOVIE:2002" } } }
        details.findViewById<android.view.View>(R.id.btnWatched).performClick()
        assertTrue(WatchStateStore.isWatched(ctx, "MOVIE:2002"))

        // Left at one minute of ten: play resumes there.
        runBlocking { LibraryStore.updateContinue(ctx, ContinueEntry("MOVIE:2002", 60_000L, 600_000L)) }
        details.findViewById<android.view.View>(R.id.btnPlay).performClick()
        val player = awaitMain("player") { shadowOf(details).nextStartedActivity }
        assertEquals(PlayerActivity::class.java.name, player.component?.className)
        assertEquals("MOVIE", player.getStringExtra(PlayerActivity.EXTRA_CONTENT_TYPE))
        assertEquals("MOVIE:2002", player.getStringExtra(PlayerActivity.EXTRA_CONTENT_KEY))
        assertTrue(player.getStringExtra(PlayerActivity.EXTRA_URL)!!.endsWith("/movie/demo/demo-pass/2002.mkv"))
        assertEquals(60_000L, player.getLongExtra(PlayerActivity.EXTRA_START_POS_MS, -1L))
    }
}
