/*
 * Reads the series id, title and poster from the intent. In lifecycleScope it then loads
 * credentials, the local series year and the provider's series info, builds a sorted season list
 * and shows the first season. Selecting a season, or typing in the search field, refilters that
 * season's episodes by title. Selecting an episode resolves its stream URL and starts
 * PlayerActivity with the episode's resume position. Until loading finishes, provider is null and
 * seasons is empty, so episode taps do nothing.
 */
package com.example.tviptv.ui

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.core.widget.doAfterTextChanged
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import com.example.tviptv.AppPrefs
import com.example.tviptv.R
import com.example.tviptv.ServiceLocator
import com.example.tviptv.databinding.ActivityEpisodesBinding
import com.example.tviptv.library.ContentType
import com.example.tviptv.library.LibraryStore
import com.example.tviptv.localization.uiText
import com.example.tviptv.provider.ContentProviderRepository
import com.example.tviptv.ui.screens.RowItem
import com.example.tviptv.ui.screens.SimpleRowAdapter
import com.example.tviptv.ui.util.DeltaToast
import com.example.tviptv.xtream.SeriesEpisode
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * Seasons (left) and episodes of one series from the provider's series info; an episode plays in
 * PlayerActivity with the SERIES_EPISODE extras its subtitle lookup and continue watching read.
 */
class EpisodesActivity : ResponsiveTvActivity() {

    private lateinit var binding: ActivityEpisodesBinding

    private var seriesId: Long = 0L
    private var seriesTitle: String = ""
    private var posterUrl: String? = null
    private var seriesYear: Int? = null

    /**
     * Set only after credentials load. playEpisode returns early while it is null.
     */
    private var provider: ContentProviderRepository? = null
    /**
     * Seasons sorted by number, each holding its episodes sorted by episode number. Row positions
     * in both adapters index into this list.
     */
    private var seasons: List<Pair<Int, List<SeriesEpisode>>> = emptyList()
    /**
     * An index into seasons, not a season number.
     */
    private var selectedSeason: Int = 0

    private val seasonAdapter = SimpleRowAdapter({ pos -> showSeason(pos) })
    /**
     * The explicit type lets the click lambda refer to episodeAdapter itself inside its own
     * initializer.
     */
    private val episodeAdapter: SimpleRowAdapter = SimpleRowAdapter({ pos ->
        (episodeAdapter.getOrNull(pos)?.payload as? SeriesEpisode)?.let { playEpisode(it) }
    })

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityEpisodesBinding.inflate(layoutInflater)
        setContentView(binding.root)

        seriesId = intent.getLongExtra("extra_series_id", 0L)
        seriesTitle = intent.getStringExtra("extra_series_title").orEmpty()
        posterUrl = intent.getStringExtra("extra_poster_url")
        binding.tvHeader.text = seriesTitle

        binding.rvSeasons.layoutManager = LinearLayoutManager(this)
        binding.rvSeasons.adapter = seasonAdapter
        binding.rv.layoutManager = LinearLayoutManager(this)
        binding.rv.adapter = episodeAdapter
        // The search filters within the selected season only.
        binding.etSearch.doAfterTextChanged { showSeason(selectedSeason) }

        lifecycleScope.launch {
            val creds = AppPrefs.credsFlow(this@EpisodesActivity).first() ?: return@launch
            val repo = ServiceLocator.getXtreamRepository(this@EpisodesActivity, creds)
            provider = repo
            // The year is optional. A failure or an unknown series leaves it null, and playback
            // then omits EXTRA_SERIES_YEAR.
            seriesYear = runCatching {
                ServiceLocator.getCatalogRepository(this@EpisodesActivity, creds).localSeriesItemById(seriesId)?.year
            }.getOrNull()
            // Any failure of seriesInfo leaves no seasons, so the page shows the empty-episodes
            // text rather than an error.
            val info = runCatching { repo.seriesInfo(seriesId) }.getOrNull()
            // Seasons are keyed "1", "2", ...; keys that are not numbers fall back to the season
            // field of their first episode.
            seasons = info?.episodes.orEmpty()
                .mapNotNull { (key, list) ->
                    val number = key.toIntOrNull() ?: list.firstOrNull()?.season ?: return@mapNotNull null
                    // A season whose key is not a number and whose first episode has no season is
                    // dropped. Episodes without a number sort as 0, ahead of episode 1.
                    number to list.sortedBy { it.episodeNum ?: 0 }
                }
                .sortedBy { it.first }
            // Each row shows the season label and episode count, with the season number as its
            // payload.
            seasonAdapter.submit(
                seasons.map { (number, list) ->
                    RowItem(uiText(this@EpisodesActivity, R.string.runtime_season_value, number), list.size.toString(), number)
                }
            )
            showSeason(0)
            // post waits for the rows to be laid out, since getChildAt(0) is null before that.
            binding.rvSeasons.post { binding.rvSeasons.getChildAt(0)?.requestFocus() }
        }
    }

    private fun showSeason(position: Int) {
        selectedSeason = position
        val season = seasons.getOrNull(position)
        // Matching is a case-insensitive substring test on the episode title, and an empty query
        // keeps every episode.
        val query = binding.etSearch.text?.toString().orEmpty().trim()
        val episodes = season?.second.orEmpty().filter { ep ->
            query.isEmpty() || ep.title.orEmpty().contains(query, ignoreCase = true)
        }
        binding.tvSeasonTitle.text = season?.let { uiText(this, R.string.runtime_season_value, it.first) }.orEmpty()
        binding.tvEpisodeCount.text = episodes.size.toString()
        episodeAdapter.submit(
            episodes.map { ep ->
                val number = ep.episodeNum ?: 0
                // Episode 3 titled "Pilot" shows "3. Pilot". A missing number shows 0, and a
                // missing title leaves "3." after the trim.
                RowItem("$number. ${ep.title.orEmpty()}".trim(), null, ep)
            }
        )
        binding.tvEmptyEpisodes.text = uiText(this, R.string.runtime_no_episodes)
        binding.tvEmptyEpisodes.visibility = if (episodes.isEmpty()) View.VISIBLE else View.GONE
    }

    private fun playEpisode(episode: SeriesEpisode) {
        val streamId = episode.streamId ?: return
        val repo = provider ?: return
        // The episode's own season number wins; otherwise the selected season's number is used.
        val seasonNumber = episode.season ?: seasons.getOrNull(selectedSeason)?.first
        lifecycleScope.launch {
            val url = runCatching { repo.seriesEpisodeUrl(streamId) }.getOrElse {
                DeltaToast.show(this@EpisodesActivity, uiText(this@EpisodesActivity, R.string.runtime_playback_unavailable_a7681759), false)
                return@launch
            }
            // A blank episode title falls back to the series title for the player title, while
            // EXTRA_EPISODE_TITLE keeps the raw value, which may be empty.
            val title = episode.title?.takeIf { it.isNotBlank() } ?: seriesTitle
            // An episode left part-way starts where continue watching stopped it.
            val resumeMs = LibraryStore.resumePositionMs(this@EpisodesActivity, "${ContentType.SERIES_EPISODE.name}:$streamId")
            val playerIntent = Intent(this@EpisodesActivity, PlayerActivity::class.java)
                .putExtra(PlayerActivity.EXTRA_URL, url)
                .putExtra(PlayerActivity.EXTRA_TITLE, title)
                .putExtra(PlayerActivity.EXTRA_CONTENT_TYPE, ContentType.SERIES_EPISODE.name)
                .putExtra(PlayerActivity.EXTRA_CONTENT_ID, streamId)
                .putExtra(PlayerActivity.EXTRA_CONTENT_KEY, "${ContentType.SERIES_EPISODE.name}:$streamId")
                .putExtra(PlayerActivity.EXTRA_POSTER_URL, posterUrl)
                .putExtra(PlayerActivity.EXTRA_SERIES_TITLE, seriesTitle)
                .putExtra(PlayerActivity.EXTRA_EPISODE_TITLE, episode.title.orEmpty())
                .putExtra(PlayerActivity.EXTRA_EPISODE_METADATA_RESOLVED, true)
            // Optional values are added only when known, so the player sees them as absent rather
            // than 0.
            seasonNumber?.let { playerIntent.putExtra(PlayerActivity.EXTRA_SEASON_NUMBER, it) }
            episode.episodeNum?.let { playerIntent.putExtra(PlayerActivity.EXTRA_EPISODE_NUMBER, it) }
            seriesYear?.let { playerIntent.putExtra(PlayerActivity.EXTRA_SERIES_YEAR, it) }
            resumeMs?.let { playerIntent.putExtra(PlayerActivity.EXTRA_START_POS_MS, it) }
            startActivity(playerIntent)
        }
    }
}
