/*
 * Shows up to four live channels at once, each in its own tile with its own ExoPlayer, starting
 * from a channel snapshot that the launching screen stores under the id passed in EXTRA_SESSION.
 * onCreate assigns consecutive channels to the tiles and starts the top two. startTile resolves a
 * stream URL in a coroutine, builds a player over an OkHttp data source, and attaches an error
 * listener that retries in escalating steps. releaseTile bumps a per-tile token, so coroutines,
 * listeners and delayed restarts from an older start notice they are stale and stop. Only the
 * audio tile plays at full volume; remote keys pick channels, open tile actions, switch between
 * two and four tiles, or exit.
 */
package com.example.tviptv.ui

import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.AudioAttributes
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.okhttp.OkHttpDataSource
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.ui.PlayerView
import com.example.tviptv.R
import com.example.tviptv.ServiceLocator
import com.example.tviptv.AppPrefs
import com.example.tviptv.databinding.ActivityMultiviewBinding
import com.example.tviptv.localization.uiText
import com.example.tviptv.net.NetworkModule
import com.example.tviptv.player.LiveStreamCandidates
import com.example.tviptv.player.PlaybackSupport
import com.example.tviptv.player.PlayerRuntimeSettings
import com.example.tviptv.providers.ProviderAccountsStore
import com.example.tviptv.providers.ProviderType
import com.example.tviptv.ui.navigation.RemoteKey
import com.example.tviptv.ui.util.TvLongPressController
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MultiviewActivity : ResponsiveTvActivity() {
    private lateinit var binding: ActivityMultiviewBinding
    /**
     * One player per tile slot; a slot is null until its tile starts and again after releaseTile.
     */
    private val players = arrayOfNulls<ExoPlayer>(4)
    private var ids = longArrayOf()
    private var titles = emptyArray<String>()
    /**
     * Indexes into ids and titles for each tile, rebuilt in onCreate from the snapshot.
     */
    private var channelIndexes = IntArray(4)
    /**
     * A URL the caller already resolved for the channel at primarySharedIndex; only tile 0 reuses
     * it, and it is cleared once it fails or tile 0 switches channel.
     */
    private var primarySharedUrl: String? = null
    private var primarySharedIndex = -1
    /**
     * Generation counters that releaseTile increments; startTile captures the value and compares
     * it after each suspension point.
     */
    private val tileTokens = LongArray(4)
    /**
     * The tile whose player gets volume 1; every other player is muted.
     */
    private var audioTile = 0
    private var focusedTile = 0
    private var fourScreens = false
    /**
     * Set only by finishAndRelease; once true, startTile and the error listener do nothing.
     */
    private var exiting = false
    private lateinit var tiles: List<FrameLayout>
    private lateinit var views: List<PlayerView>
    private lateinit var labels: List<TextView>
    /**
     * Whether a tile already made its single software-first retry after a decoder error.
     */
    private val softwareRetry = BooleanArray(4)
    /**
     * Which stream candidate each tile plays; it advances on errors and returns to 0 on a channel
     * change or network retry.
     */
    private val streamCandidateIndexes = IntArray(4)
    private val okLongPress = TvLongPressController()

    // Software-only decoders are tried before hardware ones.
    private val softwareFirstCodecSelector = MediaCodecSelector { mimeType, secureRequired, tunnelRequired ->
        MediaCodecSelector.DEFAULT
            .getDecoderInfos(mimeType, secureRequired, tunnelRequired)
            .sortedByDescending { it.softwareOnly }
    }

    /**
     * Without a stored snapshot holding at least one id, the activity closes at once; otherwise it
     * starts in two-tile mode with tile 0 focused and heard.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMultiviewBinding.inflate(layoutInflater)
        setContentView(binding.root)

        val session = intent.getStringExtra(EXTRA_SESSION)
        val snapshot = LivePlaybackSessionStore.get(session)
        if (snapshot == null || snapshot.ids.isEmpty()) {
            finish()
            return
        }
        ids = snapshot.ids
        titles = snapshot.titles
        primarySharedUrl = snapshot.primaryPlaybackUrl
        primarySharedIndex = snapshot.selectedIndex
        // Channels wrap around the list: with selectedIndex 5 and 7 ids, the tiles get 5, 6, 0 and
        // 1.
        channelIndexes = IntArray(4) { offset -> (snapshot.selectedIndex + offset) % ids.size }
        tiles = listOf(binding.tileOne.root, binding.tileTwo.root, binding.tileThree.root, binding.tileFour.root)
        views = tiles.map { it.findViewById<PlayerView>(R.id.multiviewPlayer) }
        labels = tiles.map { it.findViewById<TextView>(R.id.multiviewTitle) }
        tiles.forEachIndexed { index, tile ->
            tile.setOnFocusChangeListener { _, hasFocus -> if (hasFocus) focusedTile = index }
            tile.setOnClickListener { chooseChannel(index) }
        }
        // Collapsing the bottom row to weight 0 lets the top row take the whole height in two-tile
        // mode.
        binding.bottomRow.visibility = View.GONE
        val bottomParams = binding.bottomRow.layoutParams as LinearLayout.LayoutParams
        bottomParams.weight = 0f
        binding.bottomRow.layoutParams = bottomParams
        startTile(0)
        // Tile 1 starts 450 ms after tile 0 rather than at the same moment.
        tiles[1].postDelayed({ startTile(1) }, 450)
        tiles.first().requestFocus()
        // Players do not exist yet; startTile reads audioTile later to set each player's volume.
        selectAudio(0)
        onBackPressedDispatcher.addCallback(
            this,
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    finishAndRelease()
                }
            },
        )
    }

    /**
     * Restarts one tile from scratch. preferSoftware makes decoders sort software-first, and
     * retriedByNetwork records that one fresh URL resolution has already happened for this failure
     * chain.
     */
    private fun startTile(
        index: Int,
        preferSoftware: Boolean = false,
        retriedByNetwork: Boolean = false,
    ) {
        // Tiles 2 and 3 may only start in four-screen mode.
        if (exiting || index !in players.indices || (index >= 2 && !fourScreens)) return
        // Releasing first bumps the token, so the value read on the next line belongs to this
        // start alone.
        releaseTile(index)
        val token = tileTokens[index]
        val channelIndex = channelIndexes[index]
        labels[index].text = titles.getOrNull(channelIndex).orEmpty()
        lifecycleScope.launch {
            // The pre-resolved URL applies only when tile 0 still shows the snapshot's selected
            // channel.
            val sharedUrl = if (index == 0 && channelIndex == primarySharedIndex) primarySharedUrl else null
            val candidates = sharedUrl?.let { listOf(it) }
                ?: run {
                    // Without stored credentials the coroutine ends and the tile shows only its
                    // title.
                    val creds = AppPrefs.credsFlow(this@MultiviewActivity).first() ?: return@launch
                    try {
                        val repository = ServiceLocator.getXtreamRepository(this@MultiviewActivity, creds)
                        val rawUrl = repository.liveUrl(ids[channelIndex])
                        // Only Xtream providers get a list of alternative candidate URLs; other
                        // providers use the single raw URL.
                        if (ProviderAccountsStore.activeProviderTypeNow(this@MultiviewActivity) == ProviderType.XTREAM) {
                            LiveStreamCandidates.candidates(rawUrl)
                        } else {
                            listOf(rawUrl)
                        }
                    } catch (error: CancellationException) {
                        throw error
                    } catch (_: Throwable) {
                        // A newer start may own the tile by now, so the failure label is written
                        // only when the token still matches.
                        if (token == tileTokens[index]) {
                            labels[index].text = uiText(this@MultiviewActivity, R.string.catchup_unavailable)
                        }
                        return@launch
                    }
                }
            // The saved index is clamped to the current list: for example, index 2 with two
            // candidates becomes 1.
            val candidateIndex = streamCandidateIndexes[index].coerceIn(candidates.indices)
            val url = candidates[candidateIndex]
            // Building the client switches threads, so the token is checked before and after it.
            if (exiting || token != tileTokens[index]) return@launch
            val client = withContext(Dispatchers.IO) {
                NetworkModule.playbackOkHttp(applicationContext)
            }
            if (exiting || token != tileTokens[index]) return@launch
            val factory = DefaultDataSource.Factory(
                this@MultiviewActivity,
                OkHttpDataSource.Factory(client).setDefaultRequestProperties(
                    NetworkModule.playbackHeaders(applicationContext, url),
                ),
            )
            val renderers = PlayerRuntimeSettings.applyTo(
                DefaultRenderersFactory(this@MultiviewActivity),
                PlayerRuntimeSettings.decoderMode(this@MultiviewActivity),
            )
            // Sorting keeps every decoder available and changes only their order.
            if (preferSoftware) renderers.setMediaCodecSelector(softwareFirstCodecSelector)
            val player = ExoPlayer.Builder(this@MultiviewActivity)
                .setRenderersFactory(renderers)
                .setMediaSourceFactory(DefaultMediaSourceFactory(factory))
                .build()
            // A player built for a stale start is released here instead of being attached.
            if (exiting || token != tileTokens[index]) {
                player.release()
                return@launch
            }
            players[index] = player
            views[index].player = player
            // Players do not manage audio focus; volume alone decides which tile is heard.
            player.setAudioAttributes(AudioAttributes.DEFAULT, /* handleAudioFocus= */ false)
            player.volume = if (audioTile == index) 1f else 0f
            player.addListener(
                object : Player.Listener {
                    override fun onPlayerError(error: PlaybackException) {
                        // Errors from a player that has been replaced, or that arrive during exit,
                        // are ignored.
                        if (players[index] !== player || exiting) return
                        // Decoder failures are recognised by the error code name containing
                        // "DECOD", ignoring case.
                        val shouldUseSoftware = error.errorCodeName.contains("DECOD", true)
                        // The retries escalate: one software-first retry, then the next candidate,
                        // then one fresh URL resolution, then an error label. With three
                        // candidates, a decoder error on candidate 0 retries it software-first; a
                        // later error moves to candidate 1 with softwareRetry cleared.
                        when {
                            shouldUseSoftware && !preferSoftware && !softwareRetry[index] -> {
                                softwareRetry[index] = true
                                labels[index].text = uiText(
                                    this@MultiviewActivity,
                                    R.string.timeshift_preparing,
                                )
                                views[index].postDelayed(
                                    { startTile(index, preferSoftware = true, retriedByNetwork = retriedByNetwork) },
                                    250,
                                )
                            }
                            // Software preference is not passed on, so the next candidate starts
                            // with default decoder order.
                            candidateIndex < candidates.lastIndex -> {
                                softwareRetry[index] = false
                                streamCandidateIndexes[index] = candidateIndex + 1
                                labels[index].text = uiText(
                                    this@MultiviewActivity,
                                    R.string.timeshift_preparing,
                                )
                                views[index].postDelayed(
                                    { startTile(index, retriedByNetwork = retriedByNetwork) },
                                    300,
                                )
                            }
                            // This branch restarts from candidate 0 and drops the shared URL, so
                            // tile 0 asks the repository for a new one; retriedByNetwork stays
                            // true through later retries and stops this branch repeating.
                            !shouldUseSoftware && !retriedByNetwork -> {
                                streamCandidateIndexes[index] = 0
                                if (sharedUrl != null && index == 0) primarySharedUrl = null
                                labels[index].text = uiText(
                                    this@MultiviewActivity,
                                    R.string.timeshift_preparing,
                                )
                                views[index].postDelayed(
                                    { startTile(index, retriedByNetwork = true) },
                                    700,
                                )
                            }
                            else -> labels[index].text = uiText(
                                this@MultiviewActivity,
                                if (shouldUseSoftware) R.string.multiview_decoder_unavailable
                                else R.string.runtime_channel_unavailable_72fec1df,
                            )
                        }
                    }
                },
            )
            val mediaItem = MediaItem.Builder()
                .setUri(url)
                .apply {
                    // The MIME type is set only when PlaybackSupport can guess one from the URL.
                    val mime = PlaybackSupport.guessMimeType(url, PlaybackSupport.Kind.UNKNOWN)
                    if (!mime.isNullOrBlank()) setMimeType(mime)
                }
                .build()
            player.setMediaItem(mediaItem)
            player.prepare()
            player.playWhenReady = true
        }
    }

    /**
     * The tile's current channel is preselected, and the cancel button leaves the tile unchanged.
     */
    private fun chooseChannel(index: Int) {
        AlertDialog.Builder(this)
            .setTitle(uiText(this, R.string.multiview_choose_channel))
            .setSingleChoiceItems(titles, channelIndexes[index]) { dialog, selected ->
                channelIndexes[index] = selected
                // Leaving the snapshot channel makes tile 0 resolve its own URL from then on.
                if (index == 0 && selected != primarySharedIndex) primarySharedUrl = null
                softwareRetry[index] = false
                // A new channel starts with a clean retry state and its first candidate.
                streamCandidateIndexes[index] = 0
                startTile(index)
                dialog.dismiss()
                // Dismissing the dialog would otherwise leave focus unspecified; it returns to the
                // tile that was edited.
                tiles[index].requestFocus()
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    /**
     * Sets volumes on the players that exist now and marks the audible tile's label with the audio
     * text.
     */
    private fun selectAudio(index: Int) {
        audioTile = index
        players.forEachIndexed { playerIndex, player -> player?.volume = if (playerIndex == index) 1f else 0f }
        labels.forEachIndexed { labelIndex, label ->
            val title = titles.getOrNull(channelIndexes[labelIndex]).orEmpty()
            label.text = if (labelIndex == index) {
                title + "  • " + uiText(this, R.string.multiview_audio)
            } else title
        }
    }

    /**
     * Flips between two and four tiles, resizing the bottom row the same way onCreate does.
     */
    private fun toggleScreenCount() {
        fourScreens = !fourScreens
        binding.bottomRow.visibility = if (fourScreens) View.VISIBLE else View.GONE
        val bottomParams = binding.bottomRow.layoutParams as LinearLayout.LayoutParams
        bottomParams.weight = if (fourScreens) 1f else 0f
        binding.bottomRow.layoutParams = bottomParams
        // Focus must leave tiles 2 and 3 before their row disappears.
        if (!fourScreens && focusedTile > 1) tiles.first().requestFocus()
        if (!fourScreens) {
            releaseTile(2)
            releaseTile(3)
        } else {
            softwareRetry[2] = false
            softwareRetry[3] = false
            startTile(2)
            // Tile 3 starts 450 ms after tile 2, matching the two-tile startup.
            tiles[3].postDelayed({ startTile(3) }, 450)
        }
    }

    /**
     * The action list is built for the tile focused when the dialog opens.
     */
    private fun showTileActions() {
        val index = focusedTile.coerceIn(tiles.indices)
        val actions = listOf(
            uiText(this, R.string.multiview_choose_channel) to { chooseChannel(index) },
            uiText(this, R.string.multiview_audio) to { selectAudio(index) },
            uiText(this, R.string.multiview) + " • " + (if (fourScreens) 2 else 4) to { toggleScreenCount() },
        )
        AlertDialog.Builder(this)
            .setTitle(uiText(this, R.string.multiview))
            .setItems(actions.map { it.first }.toTypedArray()) { dialog, selected ->
                dialog.dismiss()
                // The dialog is dismissed before the action runs, because chooseChannel opens a
                // dialog of its own.
                actions.getOrNull(selected)?.second?.invoke()
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    /**
     * Back, OK and Menu are consumed here; every other key goes to the default handling.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // Back is handled here on key down in addition to the back-pressed callback;
        // finishAndRelease ignores the second call.
        if (event.action == KeyEvent.ACTION_DOWN && RemoteKey.isBack(event.keyCode)) {
            finishAndRelease()
            return true
        }
        // A first OK down starts the long-press controller and a repeated down fires the actions
        // at once. On key up, chooseChannel runs only when release returns false.
        if (RemoteKey.isConfirm(event.keyCode)) {
            when (event.action) {
                KeyEvent.ACTION_DOWN -> {
                    if (event.repeatCount == 0) {
                        okLongPress.start { showTileActions() }
                    } else {
                        okLongPress.triggerNow { showTileActions() }
                    }
                    return true
                }
                KeyEvent.ACTION_UP -> {
                    if (!okLongPress.release()) chooseChannel(focusedTile)
                    return true
                }
            }
        }
        // Menu switches the screen count directly, without the actions dialog.
        if (event.action == KeyEvent.ACTION_DOWN && event.keyCode == KeyEvent.KEYCODE_MENU) {
            toggleScreenCount()
            return true
        }
        return super.dispatchKeyEvent(event)
    }

    /**
     * Only visible tiles resume; the slots for tiles 2 and 3 are empty in two-tile mode anyway.
     */
    override fun onStart() {
        super.onStart()
        players.forEachIndexed { index, player ->
            if (fourScreens || index < 2) player?.playWhenReady = true
        }
    }

    /**
     * Players are paused, not released, so onStart can resume them.
     */
    override fun onStop() {
        players.forEach { it?.pause() }
        super.onStop()
    }

    /**
     * Bumping the token invalidates pending startTile coroutines and delayed restarts. Clearing
     * the slot makes the old player's listener return early.
     */
    private fun releaseTile(index: Int) {
        tileTokens[index]++
        views.getOrNull(index)?.player = null
        players[index]?.release()
        players[index] = null
    }

    /**
     * Repeated calls return at once; the flag also blocks startTile calls still queued on views.
     */
    private fun finishAndRelease() {
        if (exiting) return
        exiting = true
        okLongPress.reset()
        repeat(4) { releaseTile(it) }
        finish()
    }

    /**
     * If the activity is destroyed without finishAndRelease, the players are released here.
     */
    override fun onDestroy() {
        okLongPress.reset()
        if (!exiting) repeat(4) { releaseTile(it) }
        super.onDestroy()
    }

    companion object {
        /**
         * Intent extra key carrying the id used to look up the LivePlaybackSessionStore snapshot.
         */
        const val EXTRA_SESSION = "multiview_session"
    }
}
