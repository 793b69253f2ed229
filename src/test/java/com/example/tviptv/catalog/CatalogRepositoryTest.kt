/*
 * Exercises CatalogRepository against an Xtream MockWebServer and the cloud stub. It covers
 * 48-hour category caching, paging by category, sort, year and search, a TMDB discover source
 * under a non-Latin-digit locale, and the cloud discovery rails. Each test builds its repository
 * through catalog(), which first stores and activates a provider account pointing at the stub
 * server. After each test, stop() closes the databases, resets NetworkModule and shuts the server
 * down, so no state is carried into the next test.
 */
package com.example.tviptv.catalog

import android.content.Context
import androidx.paging.PagingSource
import androidx.test.core.app.ApplicationProvider
import com.example.tviptv.db.CatalogDatabase
import com.example.tviptv.db.CatalogType
import com.example.tviptv.goOnline
import com.example.tviptv.net.NetworkModule
import com.example.tviptv.providers.ProviderAccountsStore
import com.example.tviptv.providers.ProviderType
import com.example.tviptv.stubs.CloudStub
import com.example.tviptv.stubs.TmdbStub
import com.example.tviptv.stubs.XtreamStub
import com.example.tviptv.tmdb.TmdbClient
import com.example.tviptv.tmdb.TmdbResolvedMoviePagingSource
import com.example.tviptv.xtream.XtreamClient
import com.example.tviptv.xtream.XtreamRepository
import java.util.Locale
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** CatalogRepository built as ServiceLocator.getCatalogRepository builds it, against the Xtream and cloud stand-ins. */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class CatalogRepositoryTest {
    private val ctx = ApplicationProvider.getApplicationContext<Context>()
    /**
     * The server is started while the field is initialized, so its port is known before catalog()
     * builds the account URL.
     */
    private val server = MockWebServer().apply { dispatcher = XtreamStub(); start() }

    init {
        CloudStub.start()
        // Without this the network looks offline to NetworkModule, and requests would go to its
        // cache instead of the stubs.
        goOnline(ctx)
    }

    @After fun stop() {
        CatalogDatabase.closeAll()
        // Resets NetworkModule's shared state so the next test builds its clients afresh.
        NetworkModule.reset()
        server.shutdown()
    }

    private fun catalog(): CatalogRepository {
        // Saves and activates an Xtream account on the local stub with demo credentials; the
        // credentials it returns drive the client below.
        val creds = ProviderAccountsStore.saveAndActivate(ctx, ProviderType.XTREAM, "http://127.0.0.1:${server.port}", "demo", "demo-pass")
            .account.credentials()
        val api = XtreamClient.create(creds.baseUrl, NetworkModule.providerOkHttp(ctx, creds.baseUrl))
        return CatalogRepository(ctx.applicationContext, XtreamRepository(api, creds.username, creds.password, creds.baseUrl), creds)
    }

    @Test fun categoriesAreFetchedOnceWithin48Hours() = runBlocking {
        val repo = catalog()
        assertEquals(listOf("Action", "Comedy"), repo.listCategories(CatalogType.MOVIE).map { it.categoryName })
        // Takes the request count after the first movie-category fetch.
        val requests = server.requestCount
        repo.ensureCategoriesLoaded(CatalogType.MOVIE)
        assertEquals(listOf("Drama", "Animation"), repo.listCategories(CatalogType.SERIES).map { it.categoryName })
        // Movies were fresh; only the series list was fetched.
        assertEquals(requests + 1, server.requestCount)
    }

    @Test fun categoryItemsPageBySortYearAndSearch() = runBlocking {
        val repo = catalog()
        // Loads category 10 into the local database; the stub serves two movies there.
        repo.ensureCategoryFresh(CatalogType.MOVIE, 10)
        assertEquals(2, repo.categoryLocalCount(CatalogType.MOVIE, 10))
        assertEquals(listOf("Iron Harbor (2018)", "Night Runner (2010)"),
            repo.moviesPager(10, "", SortMode.YEAR_DESC).firstPage().map { it.title })
        // The 2015–2030 year range leaves only the 2018 title.
        assertEquals(listOf("Iron Harbor (2018)"), repo.moviesPager(10, "", SortMode.AZ, 2015, 2030).firstPage().map { it.title })
        // Search across all categories. The key is the type and stream id joined by a colon.
        assertEquals(listOf("MOVIE:2001"), repo.moviesAllPager("runn", SortMode.AZ).firstPage().map { it.key })
        repo.ensureCategoryFresh(CatalogType.SERIES, 20)
        assertEquals(listOf("Harbour Lights"), repo.seriesPager(20, "", SortMode.RECENT).firstPage().map { it.title })
    }

    @Test fun discoverByYearIsAcceptedOnALocaleWithOtherDigits() = runBlocking {
        TmdbStub.start()
        // A discover source with key "k", language en-US and years from 2000 on.
        val source = TmdbResolvedMoviePagingSource(catalog(), TmdbClient.api, "k", "en-US", TmdbResolvedMoviePagingSource.Mode.DISCOVER, yearMin = 2000)
        val before = Locale.getDefault()
        // ar-EG formats numbers with Arabic-Indic digits by default. The load must still return a
        // Page, so the year parameter must not take the default locale's digits.
        Locale.setDefault(Locale.forLanguageTag("ar-EG"))
        try {
            assertTrue(source.load(PagingSource.LoadParams.Refresh(null, 20, false)) is PagingSource.LoadResult.Page)
        } finally {
            // Restores the default locale so later tests in the same JVM are not affected.
            Locale.setDefault(before)
        }
    }

    @Test fun discoveryRailsComeFromTheCloudCatalog() = runBlocking {
        val repo = catalog()
        // The false argument is passed through; the preload must report more than zero items.
        assertTrue(repo.preloadFullCloudCatalog(false) > 0)
        val rail = repo.cloudMovieRailItems("popular")
        // Every rail item from the cloud catalog carries a key starting with "CLOUD_MOVIE:".
        assertTrue(rail.isNotEmpty() && rail.all { it.key.startsWith("CLOUD_MOVIE:") })
        assertTrue(rail.any { it.title.startsWith("Inception") })
    }
}
