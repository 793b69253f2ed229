/*
 * The screen is driven by two lists. sources holds the guide sources and mapping modes for the
 * channel being edited, and results holds whatever the last search or listing produced. The
 * repository is resolved from the stored credentials in onCreate, and every handler returns early
 * until that is done, so nothing acts while signed out. streamId and channelName are the shared
 * state: a streamId of zero means the saved-mappings overview. showChannel sets both values before
 * any mapping call uses them.
 */
package com.example.tviptv.ui.epg

import android.os.Bundle
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import com.example.tviptv.AppPrefs
import com.example.tviptv.R
import com.example.tviptv.ServiceLocator
import com.example.tviptv.databinding.ActivityEpgMappingBinding
import com.example.tviptv.db.CatalogDatabase
import com.example.tviptv.epg.EpgChannelCandidate
import com.example.tviptv.epg.EpgMappingEntity
import com.example.tviptv.epg.EpgSource
import com.example.tviptv.epg.UnifiedEpgRepository
import com.example.tviptv.localization.uiText
import com.example.tviptv.ui.ResponsiveTvActivity
import com.example.tviptv.ui.screens.RowItem
import com.example.tviptv.ui.screens.SimpleRowAdapter
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * Where a channel's guide comes from. Without a channel (from Settings) the results list the saved
 * mappings, and a search finds the provider's channels; a picked channel shows its current mapping,
 * the sources (search one, then pick a guide channel for a manual mapping) and automatic, disabled
 * or removed mapping.
 */
class EpgMappingsActivity : ResponsiveTvActivity() {
    companion object {
        /**
         * Read once in onCreate. A missing stream id reads as 0, which opens the saved-mappings
         * list.
         */
        const val EXTRA_STREAM_ID = "extra_stream_id"
        const val EXTRA_CHANNEL_NAME = "extra_channel_name"
    }

    private lateinit var b: ActivityEpgMappingBinding
    /**
     * Null until the credentials load, and it stays null when signed out.
     */
    private var repo: UnifiedEpgRepository? = null
    private var streamId = 0L
    private var channelName = ""
    /**
     * The source that search queries and that the source list marks as selected. It is kept when
     * another channel is opened.
     */
    private var source = EpgSource.EPG_SHARE
    private val sources = SimpleRowAdapter(::onSourceRow)
    private val results = SimpleRowAdapter(::onResultRow)
    /**
     * The search in flight, kept so that a newer search can cancel it.
     */
    private var searchJob: Job? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        b = ActivityEpgMappingBinding.inflate(layoutInflater)
        setContentView(b.root)
        b.rvSources.layoutManager = LinearLayoutManager(this)
        b.rvSources.adapter = sources
        b.rvResults.layoutManager = LinearLayoutManager(this)
        b.rvResults.adapter = results
        b.btnClose.setOnClickListener { finish() }
        b.btnSearch.setOnClickListener { search() }
        // Refresh shows a queued status at once, then the summary once refreshSource returns. For
        // an open channel it reruns the search so the suggestions come from the refreshed source.
        b.btnRefresh.setOnClickListener {
            val repository = repo ?: return@setOnClickListener
            b.tvStatus.text = uiText(this, R.string.runtime_refresh_queued_existing_guide_and_mappings_stay_ff095060)
            lifecycleScope.launch {
                repository.refreshSource(source)
                b.tvStatus.text = repository.statusSummary()
                if (streamId > 0L) search()
            }
        }
        streamId = intent.getLongExtra(EXTRA_STREAM_ID, 0L)
        channelName = intent.getStringExtra(EXTRA_CHANNEL_NAME).orEmpty()
        lifecycleScope.launch {
            // Only the first credentials value is read, so a later sign-in does not update this
            // screen.
            val creds = AppPrefs.credsFlow(this@EpgMappingsActivity).first()
            if (creds == null) {
                b.tvStatus.text = uiText(this@EpgMappingsActivity, R.string.runtime_sign_in_to_refresh_epg_sources)
                return@launch
            }
            val repository = ServiceLocator.getUnifiedEpgRepository(this@EpgMappingsActivity, creds)
            repo = repository
            b.tvStatus.text = repository.statusSummary()
            if (streamId > 0L) showChannel(streamId, channelName) else showMappings()
        }
    }

    /**
     * Clears the source list so only the saved mappings remain. Each result row carries its
     * mapping entity, which onResultRow uses to open that channel.
     */
    private suspend fun showMappings() {
        val repository = repo ?: return
        b.tvChannel.text = uiText(this, R.string.label_epg_mappings)
        b.tvCurrent.text = ""
        b.tvResultsTitle.text = uiText(this, R.string.label_epg_mappings)
        sources.submit(emptyList())
        results.submit(repository.mappings().map { RowItem(it.providerChannelName, describe(it), it) })
    }

    private suspend fun showChannel(id: Long, name: String) {
        val repository = repo ?: return
        streamId = id
        channelName = name
        b.tvChannel.text = name
        // A channel with no stored mapping is shown as automatic.
        b.tvCurrent.text = repository.currentMapping(id)?.let(::describe) ?: uiText(this, R.string.epg_mapping_automatic)
        // Source rows come first, then the three mode rows. onSourceRow matches the String
        // payloads of the mode rows by value.
        sources.submit(
            EpgSource.entries.map { RowItem(it.label, payload = it, selected = it == source) } + listOf(
                RowItem(uiText(this, R.string.epg_mapping_automatic), payload = MODE_AUTO),
                RowItem(uiText(this, R.string.epg_mapping_disabled), payload = MODE_DISABLED),
                RowItem(uiText(this, R.string.epg_mapping_remove), payload = MODE_REMOVE),
            ),
        )
        search()
    }

    /**
     * MANUAL shows the source label, or the raw source id when no source matches, followed by the
     * guide channel name, or its id when the name is null. Any other mode shows the automatic
     * label, plus the channel name when there is one: "Automatic: Name" or just "Automatic".
     */
    private fun describe(mapping: EpgMappingEntity): String = when (mapping.mode) {
        "DISABLED" -> uiText(this, R.string.epg_mapping_disabled)
        "MANUAL" -> "${EpgSource.entries.firstOrNull { it.id == mapping.sourceId }?.label ?: mapping.sourceId}: ${mapping.channelName ?: mapping.channelId}"
        else -> listOfNotNull(uiText(this, R.string.epg_mapping_automatic), mapping.channelName).joinToString(": ")
    }

    private fun search() {
        val repository = repo ?: return
        val query = b.etSearch.text?.toString()?.trim().orEmpty()
        // A newer search (another source picked) replaces one still loading.
        searchJob?.cancel()
        searchJob = lifecycleScope.launch {
            if (streamId <= 0L) {
                // Without a channel, the search finds the provider's live channels to map.
                if (query.isBlank()) return@launch showMappings()
                b.tvResultsTitle.text = uiText(this@EpgMappingsActivity, R.string.runtime_channel)
                // At most 200 matches. Each row's subtitle is the channel's own guide id.
                val channels = CatalogDatabase.get(this@EpgMappingsActivity).liveDao().searchByName(query, 200)
                results.submit(channels.map { RowItem(it.name, it.epgChannelId, it) })
                return@launch
            }
            b.tvResultsTitle.text = source.label
            results.submit(
                repository.suggestions(source, channelName, query).map {
                    // The score is shown as a truncated percentage, so 0.876 becomes 87%.
                    RowItem(it.displayName, "${it.channelId} • ${(it.score * 100).toInt()}%", it)
                },
            )
        }
    }

    /**
     * Picking a source only changes source, while the mode rows write to the repository for the
     * current channel. Either way showChannel then redraws both lists and searches again. After a
     * removal, currentMapping finds nothing, so the channel shows as automatic.
     */
    private fun onSourceRow(position: Int) {
        val repository = repo ?: return
        val payload = sources.getOrNull(position)?.payload ?: return
        lifecycleScope.launch {
            when (payload) {
                is EpgSource -> source = payload
                MODE_AUTO -> repository.setAutomatic(streamId, channelName)
                MODE_DISABLED -> repository.setDisabled(streamId, channelName)
                MODE_REMOVE -> repository.deleteMapping(streamId)
            }
            showChannel(streamId, channelName)
        }
    }

    /**
     * Mapping and channel rows open that channel for editing. A candidate row saves a manual
     * mapping for the channel already open, then refreshes the current-mapping line and the
     * status.
     */
    private fun onResultRow(position: Int) {
        val repository = repo ?: return
        lifecycleScope.launch {
            when (val payload = results.getOrNull(position)?.payload) {
                is EpgMappingEntity -> showChannel(payload.streamId, payload.providerChannelName)
                is com.example.tviptv.db.LiveChannelEntity -> showChannel(payload.streamId, payload.name)
                is EpgChannelCandidate -> {
                    repository.saveManualMapping(streamId, channelName, payload)
                    // Left blank if no mapping can be read back after the save.
                    b.tvCurrent.text = repository.currentMapping(streamId)?.let(::describe).orEmpty()
                    b.tvStatus.text = repository.statusSummary()
                }
            }
        }
    }
}

/**
 * Payloads of the mode rows. onSourceRow matches them by equality inside a when.
 */
private const val MODE_AUTO = "AUTO"
private const val MODE_DISABLED = "DISABLED"
private const val MODE_REMOVE = "REMOVE"
