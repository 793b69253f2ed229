package com.example.tviptv.ui

import android.content.Context
import android.content.Intent
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import com.example.tviptv.AppPrefs
import com.example.tviptv.R
import com.example.tviptv.ServiceLocator
import com.example.tviptv.db.CatalogDatabase
import com.example.tviptv.db.CatalogType
import com.example.tviptv.goOnline
import com.example.tviptv.net.NetworkModule
import com.example.tviptv.providers.ProviderAccountsStore
import com.example.tviptv.providers.ProviderType
import com.example.tviptv.stubs.CloudStub
import com.example.tviptv.stubs.XtreamStub
import com.example.tviptv.ui.screens.PosterAdapter
import com.example.tviptv.ui.screens.RailPosterAdapter
import com.example.tviptv.ui.screens.SeriesFragment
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

    private fun screen(kind: String) = Robolectric.buildActivity(
        SeriesSectionActivity::class.java,
        Intent(ctx, SeriesSectionActivity::class.java).putExtra(SeriesSectionActivity.EXTRA_KIND, kind),
    ).setup().get()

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

    @Test fun hubOpensASeriesAndAnEpisodePlays() {
        runBlocking { ServiceLocator.getCatalogRepository(ctx, creds).ensureCategoryFresh(CatalogType.SERIES, 20) }
        val host = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        host.supportFragmentManager.beginTransaction().add(android.R.id.content, SeriesFragment()).commitNow()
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
        assertEquals(listOf("1. Return"), list.rowTexts(R.id.title))

        list.clickPosition(0)
        val player = awaitMain("player") { shadowOf(episodes).nextStartedActivity }
        assertEquals("SERIES_EPISODE", player.getStringExtra(PlayerActivity.EXTRA_CONTENT_TYPE))
        assertEquals(2, player.getIntExtra(PlayerActivity.EXTRA_SEASON_NUMBER, 0))
        assertEquals(1, player.getIntExtra(PlayerActivity.EXTRA_EPISODE_NUMBER, 0))
        assertTrue(player.getStringExtra(PlayerActivity.EXTRA_SERIES_TITLE)!!.startsWith("Harbour Lights"))
        assertTrue(player.getStringExtra(PlayerActivity.EXTRA_URL)!!.endsWith("/series/demo/demo-pass/4003.mkv"))
    }
}
