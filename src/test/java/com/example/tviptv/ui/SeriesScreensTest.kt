package com.example.tviptv.ui

import android.content.Context
import android.content.Intent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import com.example.tviptv.AppPrefs
import com.example.tviptv.R
import com.example.tviptv.ServiceLocator
import com.example.tviptv.db.CatalogDatabase
import com.example.tviptv.db.CatalogType
import com.example.tviptv.faza3.PinStore
import com.example.tviptv.goOnline
import com.example.tviptv.library.ContentType
import com.example.tviptv.library.ContinueEntry
import com.example.tviptv.library.LibraryItem
import com.example.tviptv.library.LibraryStore
import com.example.tviptv.net.NetworkModule
import com.example.tviptv.profiles.ContentLockStore
import com.example.tviptv.providers.ProviderAccountsStore
import com.example.tviptv.providers.ProviderType
import com.example.tviptv.stubs.CloudStub
import com.example.tviptv.stubs.XtreamStub
import com.example.tviptv.ui.screens.PosterAdapter
import com.example.tviptv.ui.screens.RailPosterAdapter
import com.example.tviptv.ui.screens.SeriesFragment
import com.example.tviptv.util.WatchStateStore
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

/** Series hub, series screen kinds and episodes, against the Xtream and cloud stand-ins. */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class SeriesScreensTest {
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

    private fun screen(kind: String, extras: Intent.() -> Intent = { this }) = Robolectric.buildActivity(
        SeriesSectionActivity::class.java,
        Intent(ctx, SeriesSectionActivity::class.java).putExtra(SeriesSectionActivity.EXTRA_KIND, kind).extras(),
    ).setup().get()

    private fun hub() = Robolectric.buildActivity(FragmentActivity::class.java).setup().get().also {
        it.supportFragmentManager.beginTransaction().add(android.R.id.content, SeriesFragment()).commitNow()
    }

    private fun gridTitles(activity: android.app.Activity) =
        (activity.findViewById<RecyclerView>(R.id.rv).adapter as PosterAdapter).snapshot().items.map { it.title }

    @Test fun categoryMenuIsShownAndTheChosenCategoryIsRemembered() {
        val first = screen(SeriesSectionActivity.KIND_PROVIDER_DEFAULT)
        val menu = first.findViewById<RecyclerView>(R.id.rvMenu)
        awaitMain("category menu") { menu.rowTexts(R.id.tvTitle).takeIf { "Animation" in it } }
        assertTrue(first.findViewById<android.view.View>(R.id.menuContainer).isShown)
        menu.clickRow(R.id.tvTitle, "Animation")
        awaitMain("Animation series") { gridTitles(first).takeIf { it == listOf("Paper Planes") } }
        assertEquals("21", runBlocking { AppPrefs.lastSeriesCategoryFlow(ctx).first() })

        // Opened again, the screen starts on the remembered category.
        val again = screen(SeriesSectionActivity.KIND_PROVIDER_DEFAULT)
        awaitMain("remembered category") { gridTitles(again).takeIf { it == listOf("Paper Planes") } }
    }

    @Test fun aSectionWhoseCatalogCantBeReadShowsTheError() {
        CatalogDatabase.get(ctx).openHelper.writableDatabase.execSQL("DROP TABLE catalog_meta")
        val section = screen(SeriesSectionActivity.KIND_PROVIDER_DEFAULT)
        val title = section.findViewById<TextView>(R.id.sectionStateTitle)
        awaitMain("error panel") { title.takeIf { it.text.toString() == "Unable to load" } }
        assertTrue(section.findViewById<View>(R.id.btnSectionRetry).isShown)
    }

    @Test fun categoryTilesOpenTheirCategory() {
        // The hub has loaded the categories before its categories tile opens this grid.
        runBlocking { ServiceLocator.getCatalogRepository(ctx, creds).ensureCategoriesLoaded(CatalogType.SERIES) }
        val grid = screen(SeriesSectionActivity.KIND_PROVIDER_CATEGORIES_GRID)
        awaitMain("tiles") { gridTitles(grid).takeIf { it == listOf("Drama", "Animation") } }
        grid.findViewById<RecyclerView>(R.id.rv).clickPosition(0)
        val started = shadowOf(grid).nextStartedActivity
        assertEquals(SeriesSectionActivity.KIND_PROVIDER_CATEGORY, started.getStringExtra(SeriesSectionActivity.EXTRA_KIND))
        assertEquals(20L, started.getLongExtra(SeriesSectionActivity.EXTRA_CATEGORY_ID, 0))
    }

    @Test fun hubOpensASeriesAndAnEpisodePlaysFromWhereItWasLeft() {
        runBlocking { ServiceLocator.getCatalogRepository(ctx, creds).ensureCategoryFresh(CatalogType.SERIES, 20) }
        val host = hub()
        val left = host.findViewById<RecyclerView>(R.id.rvLeft)
        awaitMain("hub sections") { left.rowTexts(R.id.tvTitle).takeIf { "All series" in it && "Series categories" in it } }
        left.clickRow(R.id.tvTitle, "All series")
        val right = host.findViewById<RecyclerView>(R.id.rvRight)
        right.clickPosition((right.adapter as RailPosterAdapter).positionOfKey("SERIES:300"))
        val opened = awaitMain("episodes screen") { shadowOf(host).nextStartedActivity }
        assertEquals(300L, opened.getLongExtra("extra_series_id", 0))

        val episodes = Robolectric.buildActivity(EpisodesActivity::class.java, opened).setup().get()
        val seasons = episodes.findViewById<RecyclerView>(R.id.rvSeasons)
        val list = episodes.findViewById<RecyclerView>(R.id.rv)
        awaitMain("seasons") { seasons.rowTexts(R.id.title).takeIf { it == listOf("Season 1", "Season 2") } }
        assertEquals(listOf("1. Arrival", "2. The Storm"), list.rowTexts(R.id.title))
        seasons.clickRow(R.id.title, "Season 2")
        awaitMain("season 2") { list.rowTexts(R.id.title).takeIf { it == listOf("1. Return") } }

        // Left at one minute of ten: play resumes there.
        runBlocking { LibraryStore.updateContinue(ctx, ContinueEntry("SERIES_EPISODE:4003", 60_000L, 600_000L)) }
        list.clickPosition(0)
        val player = awaitMain("player") { shadowOf(episodes).nextStartedActivity }
        assertEquals(60_000L, player.getLongExtra(PlayerActivity.EXTRA_START_POS_MS, -1L))
        assertEquals("SERIES_EPISODE", player.getStringExtra(PlayerActivity.EXTRA_CONTENT_TYPE))
        assertEquals(2, player.getIntExtra(PlayerActivity.EXTRA_SEASON_NUMBER, 0))
        assertEquals(1, player.getIntExtra(PlayerActivity.EXTRA_EPISODE_NUMBER, 0))
        assertTrue(player.getStringExtra(PlayerActivity.EXTRA_SERIES_TITLE)!!.startsWith("Harbour Lights"))
        assertTrue(player.getStringExtra(PlayerActivity.EXTRA_URL)!!.endsWith("/series/demo/demo-pass/4003.mkv"))
    }

    @Test fun localListsShowTheirSeries() {
        val harbour = LibraryItem("SERIES:300", ContentType.SERIES, 300, "Harbour Lights")
        val planes = LibraryItem("SERIES:310", ContentType.SERIES, 310, "Paper Planes")
        runBlocking { LibraryStore.toggleFavorite(ctx, harbour); LibraryStore.addRecent(ctx, planes); LibraryStore.addRecent(ctx, harbour) }
        WatchStateStore.setWatched(ctx, planes.key, true)

        // The hub's favourites section opens its whole list.
        val host = hub()
        val right = host.findViewById<RecyclerView>(R.id.rvRight)
        val showAll = awaitMain("favourites rail") { (right.adapter as RailPosterAdapter).positionOfKey("SHOW_ALL:local:favorites").takeIf { it >= 0 } }
        right.clickPosition(showAll)
        val favourites = Robolectric.buildActivity(SeriesSectionActivity::class.java, shadowOf(host).nextStartedActivity).setup().get()
        awaitMain("favourite series") { gridTitles(favourites).takeIf { it == listOf("Harbour Lights") } }

        // Watched: the recent and favourite series that were watched.
        val watched = screen(SeriesSectionActivity.KIND_LOCAL_LIST) { putExtra(SeriesSectionActivity.EXTRA_LOCAL_LIST, "watched") }
        awaitMain("watched series") { gridTitles(watched).takeIf { it == listOf("Paper Planes") } }
    }

    @Test fun hubSearchOpensTheProviderMatches() {
        val host = hub()
        host.findViewById<EditText>(R.id.etSearch).apply { setText("paper planes"); onEditorAction(EditorInfo.IME_ACTION_SEARCH) }
        val matches = Robolectric.buildActivity(SeriesSectionActivity::class.java, shadowOf(host).nextStartedActivity).setup().get()
        awaitMain("provider matches") { gridTitles(matches).takeIf { it == listOf("Paper Planes") } }
    }

    @Test fun cloudRailShowsItsSeriesAndTheHeroResolvesTheFocusedOne() {
        val rail = screen(SeriesSectionActivity.KIND_CLOUD_RAIL) { putExtra(SeriesSectionActivity.EXTRA_RAIL_KEY, "trending") }
        val rv = rail.findViewById<RecyclerView>(R.id.rv)
        awaitMain("cloud rail") { rv.rowTexts(R.id.tvTitle).takeIf { it.isNotEmpty() } }
        assertEquals(listOf("Game of Thrones", "Stranger Things"), gridTitles(rail))
        assertEquals("Trending", rail.findViewById<TextView>(R.id.tvSectionTitle).text.toString())

        // Genres come only from the cloud's media/resolve.
        rv.getChildAt(0).requestFocus()
        val genres = rail.findViewById<TextView>(R.id.tvHeroGenre)
        awaitMain("resolved hero") { genres.text.toString().takeIf { it.isNotEmpty() } }
        assertEquals("Drama • Sci-Fi & Fantasy • Action & Adventure", genres.text.toString())
        assertEquals("Game of Thrones (2011)", rail.findViewById<TextView>(R.id.tvHeroTitle).text.toString())
    }

    @Test fun aLockedSeriesOpensItsEpisodesWithThePin() {
        runBlocking { ServiceLocator.getCatalogRepository(ctx, creds).ensureCategoryFresh(CatalogType.SERIES, 20) }
        PinStore.setPin(ctx, "4321")
        runBlocking { ContentLockStore.toggle(ctx, LibraryItem("SERIES:300", ContentType.SERIES, 300, "Harbour Lights")) }
        val grid = screen(SeriesSectionActivity.KIND_PROVIDER_CATEGORY) { putExtra(SeriesSectionActivity.EXTRA_CATEGORY_ID, 20L) }
        awaitMain("series") { gridTitles(grid).takeIf { it.isNotEmpty() } }

        grid.findViewById<RecyclerView>(R.id.rv).clickPosition(0)
        val prompt = awaitMain("PIN prompt") { ShadowDialog.getLatestDialog() as? AlertDialog }
        assertNull(shadowOf(grid).nextStartedActivity)
        prompt.window!!.decorView.getFocusables(View.FOCUS_DOWN).filterIsInstance<EditText>().single().setText("4321")
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        val opened = awaitMain("episodes screen") { shadowOf(grid).nextStartedActivity }
        assertEquals(EpisodesActivity::class.java.name, opened.component?.className)
        assertEquals(300L, opened.getLongExtra("extra_series_id", 0))
    }
}
