/*
 * Builds a LibraryItem from the launching intent's extras, fills the title, meta line, overview
 * and poster from it, and wires three buttons. Play resolves a cloud title to a provider variant,
 * checks the content lock, then either opens EpisodesActivity or starts playback through
 * playMovie, which other screens can call directly. The watched label is refreshed in onResume as
 * well as after a toggle, because playback elsewhere can change it.
 */
package com.example.tviptv.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.lifecycle.lifecycleScope
import coil.load
import com.example.tviptv.AppPrefs
import com.example.tviptv.R
import com.example.tviptv.ServiceLocator
import com.example.tviptv.cloud.CloudRailRepository
import com.example.tviptv.databinding.ActivityDetailsBinding
import com.example.tviptv.library.ContentType
import com.example.tviptv.library.LibraryItem
import com.example.tviptv.library.LibraryStore
import com.example.tviptv.localization.uiText
import com.example.tviptv.profiles.ContentLockStore
import com.example.tviptv.ui.util.DeltaToast
import com.example.tviptv.util.DisplayTextUtil
import com.example.tviptv.util.WatchStateStore
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * Info page of one movie or series (the extras SeriesSectionActivity.openInfo sends): poster,
 * title, year and rating, overview; plays the movie or opens the series' episodes, and toggles
 * favourite and watched.
 */
class DetailsActivity : ResponsiveTvActivity() {

    private lateinit var binding: ActivityDetailsBinding
    private lateinit var item: LibraryItem

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityDetailsBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Missing extras fall back to empty strings, and to MOVIE for an absent or unknown type. A
        // zero or negative tmdb id, year or rating becomes null, so 0 never shows as a year or
        // rating.
        item = LibraryItem(
            key = intent.getStringExtra("extra_key").orEmpty(),
            type = runCatching { ContentType.valueOf(intent.getStringExtra("extra_type").orEmpty()) }.getOrDefault(ContentType.MOVIE),
            id = intent.getLongExtra("extra_id", 0L),
            title = intent.getStringExtra("extra_title").orEmpty(),
            posterUrl = intent.getStringExtra("extra_poster"),
            tmdbId = intent.getIntExtra("extra_tmdb_id", 0).takeIf { it > 0 },
            year = intent.getIntExtra("extra_year", 0).takeIf { it > 0 },
            rating = intent.getDoubleExtra("extra_rating", 0.0).takeIf { it > 0.0 },
            overview = intent.getStringExtra("extra_overview"),
        )

        binding.tvTitle.text = DisplayTextUtil.titleWithYear(item.title, item.year)
        // Null entries drop out of the list. Year 2019 and rating 7.46 give "2019 • ★ 7.5 • "
        // followed by the type label, with a dot as the decimal separator whatever the device
        // locale. With no year or rating, only the label shows.
        binding.tvMeta.text = listOfNotNull(
            item.year?.toString(),
            item.rating?.let { "★ ${String.format(java.util.Locale.US, "%.1f", it)}" },
            uiText(this, if (item.type == ContentType.SERIES) R.string.runtime_series_label else R.string.runtime_movies_label),
        ).joinToString(" • ")
        binding.tvOverview.text = item.overview.orEmpty()
        binding.ivPoster.load(item.posterUrl)

        binding.btnPlay.text = uiText(this, if (item.type == ContentType.SERIES) R.string.runtime_open else R.string.runtime_play)
        // open suspends for credentials and catalog lookups, so it runs in lifecycleScope and is
        // cancelled if the activity is destroyed.
        binding.btnPlay.setOnClickListener { lifecycleScope.launch { open() } }
        binding.btnFavorite.setOnClickListener { lifecycleScope.launch { LibraryStore.toggleFavorite(this@DetailsActivity, item) } }
        binding.btnWatched.setOnClickListener {
            // toggle's result picks the toast text. The button label is then re-read from
            // WatchStateStore.
            val nowWatched = WatchStateStore.toggle(this, item)
            updateWatchedLabel()
            DeltaToast.show(this, uiText(this, if (nowWatched) R.string.runtime_marked_watched_9cbb86b8 else R.string.runtime_marked_unwatched_7ebde95d), false)
        }
        binding.btnPlay.requestFocus()
    }

    /** Also on a return from the player, which may have marked the title watched. */
    override fun onResume() {
        super.onResume()
        updateWatchedLabel()
    }

    private fun updateWatchedLabel() {
        binding.btnWatched.text = uiText(this, if (WatchStateStore.isWatched(this, item)) R.string.runtime_mark_unwatched else R.string.runtime_mark_watched)
    }

    /**
     * A cloud title opens its first provider variant; a provider title opens directly. A locked
     * title asks for the PIN first.
     */
    private suspend fun open() {
        // Without saved credentials, nothing happens and no message is shown.
        val creds = AppPrefs.credsFlow(this).first() ?: return
        val catalog = ServiceLocator.getCatalogRepository(this, creds)
        // For a cloud title, only the first variant the catalog returns is used. If there is none,
        // a toast is shown and nothing opens.
        val target = if (CloudRailRepository.isCloudItem(item)) {
            val variants = if (item.type == ContentType.SERIES) {
                catalog.findSeriesVariantsForCloudTitleSmart(item)
            } else {
                catalog.findMovieVariantsForCloudTitleSmart(item)
            }
            variants.firstOrNull() ?: run {
                DeltaToast.show(this, uiText(this, R.string.runtime_this_title_is_not_available_from_the_84c740ba), false)
                return
            }
        } else {
            item
        }
        // The lock check uses the resolved target, not the cloud item, and a false result stops
        // here.
        if (!ContentLockStore.ensureAccess(this, target)) return
        if (target.type == ContentType.SERIES) {
            // The series title comes from this page's item. The id, and the poster when present,
            // come from the provider target.
            startActivity(
                Intent(this, EpisodesActivity::class.java)
                    .putExtra("extra_series_id", target.id)
                    .putExtra("extra_series_title", item.title)
                    .putExtra("extra_poster_url", target.posterUrl ?: item.posterUrl)
            )
        } else {
            // The movie stored in the local catalog is preferred over target, which is used when
            // that id is not found.
            playMovie(this, catalog.localMovieItemById(target.id) ?: target)
        }
    }

    companion object {
        /**
         * Starts PlayerActivity for a provider movie with the MOVIE extras and the continue-watching
         * position; the recent list gets
         * the movie once the player is asked for.
         */
        suspend fun playMovie(context: Context, movie: LibraryItem) {
            val creds = AppPrefs.credsFlow(context).first() ?: return
            // If building the URL fails, a toast is shown and the method returns before the player
            // starts or the recent list changes.
            val url = runCatching {
                ServiceLocator.getXtreamRepository(context, creds).movieUrl(movie.id, movie.containerExt)
            }.getOrElse {
                DeltaToast.show(context, uiText(context, R.string.runtime_playback_unavailable_a7681759), false)
                return
            }
            // A movie left part-way starts where continue watching stopped it.
            val resumeMs = LibraryStore.resumePositionMs(context, "MOVIE:${movie.id}")
            context.startActivity(
                Intent(context, PlayerActivity::class.java)
                    .putExtra(PlayerActivity.EXTRA_URL, url)
                    .putExtra(PlayerActivity.EXTRA_TITLE, movie.title)
                    .putExtra(PlayerActivity.EXTRA_CONTENT_TYPE, ContentType.MOVIE.name)
                    .putExtra(PlayerActivity.EXTRA_CONTENT_ID, movie.id)
                    .putExtra(PlayerActivity.EXTRA_CONTENT_KEY, "MOVIE:${movie.id}")
                    .putExtra(PlayerActivity.EXTRA_POSTER_URL, movie.posterUrl)
                    .apply { resumeMs?.let { putExtra(PlayerActivity.EXTRA_START_POS_MS, it) } }
            )
            LibraryStore.addRecent(context, movie)
        }
    }
}
