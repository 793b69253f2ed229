/*
 * Runs PlayerActivity, PlayerManager and MultiviewActivity on Robolectric against an XtreamStub
 * MockWebServer and CloudStub. Before each test, CloudStub starts, goOnline runs, and an Xtream
 * account for the server is saved and activated. After each test, the server stops, ExoPlayer's
 * decoder cache is cleared and the EPG database is reset. Tests launch activities from intents
 * that carry only extras and poll with idleUntil. The extension helpers read the current media
 * item, subtitle or selected audio track from the player behind the PlayerView.
 */
package com.example.tviptv.ui

import android.content.Intent
import android.media.MediaFormat
import android.os.Looper
import android.view.KeyEvent
import java.time.Duration
import androidx.appcompat.app.AlertDialog
import androidx.media3.common.C
import androidx.media3.exoplayer.mediacodec.MediaCodecUtil
import androidx.media3.ui.PlayerView
import androidx.test.core.app.ApplicationProvider
import com.example.tviptv.AppPrefs
import com.example.tviptv.R
import com.example.tviptv.epg.resetEpgDatabase
import com.example.tviptv.goOnline
import com.example.tviptv.library.LibraryStore
import com.example.tviptv.player.PlayerManager
import com.example.tviptv.providers.ProviderAccountsStore
import com.example.tviptv.providers.ProviderType
import com.example.tviptv.stubs.CloudStub
import com.example.tviptv.stubs.XtreamStub
import com.example.tviptv.subtitles.SubtitleStore
import com.example.tviptv.util.WatchStateStore
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList

@RunWith(RobolectricTestRunner::class)
class PlayerActivityTest {
    private val ctx = ApplicationProvider.getApplicationContext<android.content.Context>()
    private val server = MockWebServer().apply { dispatcher = XtreamStub(); start() }
    /**
     * This is a getter, so the port is read on every use.
     */
    private val base get() = "http://127.0.0.1:${server.port}/"

    @Before fun provider() {
        CloudStub.start() // before the player first loads the cloud client
        goOnline(ctx)
        ProviderAccountsStore.saveAndActivate(ctx, ProviderType.XTREAM, base, "demo", "demo-pass")
    }

    @After fun stop() {
        server.shutdown()
        MediaCodecUtil.clearDecoderInfoCache() // ExoPlayer keeps it across tests, Robolectric's codec list not
        resetEpgDatabase(ctx)
    }

    /**
     * setClass overwrites the intent's component, so callers pass a bare Intent with extras; setup
     * takes the activity up to resumed.
     */
    private fun launch(intent: Intent) =
        Robolectric.buildActivity(PlayerActivity::class.java, intent.setClass(ctx, PlayerActivity::class.java)).setup()

    private fun start(intent: Intent) = launch(intent).get()

    // Runs the main looper and the clock until the condition holds (the player and the stub work
    // on other threads; ExoPlayer retries a failed load a few times, seconds apart).
    private fun idleUntil(condition: () -> Boolean) {
        // Gives up after 60 s of wall time without failing. The assertions that follow then report
        // the failure.
        val end = System.currentTimeMillis() + 60_000
        while (!condition() && System.currentTimeMillis() < end) {
            // Each round advances the looper clock by 500 ms, so the player's retry delays pass
            // without real waiting.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
            Thread.sleep(20)
        }
    }

    /**
     * Null until the PlayerView has a player with a current media item.
     */
    private fun PlayerActivity.playingUri() =
        findViewById<PlayerView>(R.id.playerView).player?.currentMediaItem?.localConfiguration?.uri?.toString()

    @Test fun aFailingMovieWalksTheFallbacksThenShowsTheErrorDialog() {
        val activity = start(
            Intent()
                .putExtra(PlayerActivity.EXTRA_URL, "${base}movie/demo/demo-pass/9999.mp4")
                .putExtra(PlayerActivity.EXTRA_TITLE, "Missing Film (2020)")
                .putExtra(PlayerActivity.EXTRA_CONTENT_TYPE, "MOVIE")
                .putExtra(PlayerActivity.EXTRA_CONTENT_ID, 9999L)
                .putExtra(PlayerActivity.EXTRA_CONTENT_KEY, "MOVIE:9999")
        )
        // Waits for the error dialog first, so the URI asserted next is the last one the player
        // tried.
        idleUntil { ShadowDialog.getLatestDialog()?.isShowing == true }

        assertTrue(ShadowDialog.getLatestDialog() is AlertDialog)
        // Three retries after the first try: the http URL, its https twin, then .mkv and .avi.
        assertEquals("${base}movie/demo/demo-pass/9999.avi", activity.playingUri())
        // Drains every recorded request and keeps the movie paths. distinct folds repeats of a
        // path into one, leaving each extension once, in the order it was first requested.
        val paths = (1..server.requestCount).map { server.takeRequest().path }.filter { it?.startsWith("/movie/") == true }
        assertEquals(listOf("/movie/demo/demo-pass/9999.mp4", "/movie/demo/demo-pass/9999.mkv", "/movie/demo/demo-pass/9999.avi"), paths.distinct())
    }

    @Test fun aLiveChannelZapsToTheNextOneOfItsListAndShowsItsGuide() {
        val activity = start(
            Intent()
                .putExtra(PlayerActivity.EXTRA_URL, "${base}live/demo/demo-pass/102.m3u8")
                .putExtra(PlayerActivity.EXTRA_CONTENT_TYPE, "LIVE")
                .putExtra(PlayerActivity.EXTRA_CONTENT_ID, 102L)
                .putExtra(PlayerActivity.EXTRA_LIVE_IDS, longArrayOf(101, 102, 201))
                .putExtra(PlayerActivity.EXTRA_LIVE_TITLES, arrayOf("Stub News 24", "Stub World", "Stub Sport"))
                .putExtra(PlayerActivity.EXTRA_LIVE_INDEX, 1)
        )
        // Waits for the first channel to load before zapping.
        idleUntil { activity.playingUri() != null }
        // DPAD_DOWN from index 1 moves to the next entry in the extras' list, id 201.
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN))
        idleUntil { activity.playingUri()?.endsWith("/201.m3u8") == true }
        assertEquals("${base}live/demo/demo-pass/201.m3u8", activity.playingUri())

        // The guide key opens a dialog, and its adapter rows are searched for the expected
        // programme of the playing channel.
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_GUIDE))
        idleUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        val epg = (ShadowDialog.getLatestDialog() as AlertDialog).listView.adapter
        assertTrue((0 until epg.count).any { epg.getItem(it).toString().contains("Match Day Live") })
    }

    private fun PlayerActivity.subtitleUri() = findViewById<PlayerView>(R.id.playerView).player?.currentMediaItem
        ?.localConfiguration?.subtitleConfigurations?.firstOrNull()?.uri?.toString()

    /**
     * Clicks a row of the dialog's list as a user pick would.
     */
    private fun AlertDialog.pick(position: Int) = listView.performItemClick(null, position, position.toLong())

    @Test fun autoSubtitlesAttachTheBestLanguageAndTheDelayDialogRetimesIt() {
        // Turns automatic subtitles on before the activity starts.
        runBlocking { AppPrefs.setSubtitleAuto(ctx, true) }
        val intent = Intent()
            .putExtra(PlayerActivity.EXTRA_URL, "${base}movie/demo/demo-pass/2001.mp4")
            .putExtra(PlayerActivity.EXTRA_TITLE, "Inception (2010)")
            .putExtra(PlayerActivity.EXTRA_CONTENT_TYPE, "MOVIE")
            .putExtra(PlayerActivity.EXTRA_CONTENT_ID, 2001L)
            .putExtra(PlayerActivity.EXTRA_CONTENT_KEY, "MOVIE:2001")
        val activity = start(intent)
        idleUntil { activity.subtitleUri() != null }
        // "hr,sr,bs,en" is the default order, so the Croatian file wins over the English one.
        assertEquals("inception-hr_hr.srt", activity.subtitleUri()!!.substringAfterLast('/'))

        // The menu key opens the player's options, and entry 4 of them opens the delay dialog.
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU))
        (ShadowDialog.getLatestDialog() as AlertDialog).pick(4)
        shadowOf(Looper.getMainLooper()).idle()
        val delay = ShadowDialog.getLatestDialog() as AlertDialog
        // Two presses of the later button add up to the 100 ms that the file name and the store
        // are checked for below.
        repeat(2) { delay.findViewById<android.view.View>(R.id.btnDelayLater)!!.performClick() }
        delay.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // The retimed subtitle is attached under a new file name that contains _shift_ and the
        // delay.
        idleUntil { activity.subtitleUri()?.contains("_shift_") == true }
        assertEquals("inception-hr_hr_shift_100.srt", activity.subtitleUri()!!.substringAfterLast('/'))
        // The delay is stored per content key.
        assertEquals(100L, runBlocking { SubtitleStore.get(ctx, "MOVIE:2001") }!!.delayMs)

        // The next start takes the remembered subtitle and its delay.
        val again = start(intent)
        idleUntil { again.subtitleUri() != null }
        assertEquals("inception-hr_hr_shift_100.srt", again.subtitleUri()!!.substringAfterLast('/'))
    }

    private fun PlayerActivity.selectedAudioLanguage() = findViewById<PlayerView>(R.id.playerView).player?.currentTracks
        ?.groups?.firstOrNull { it.type == C.TRACK_TYPE_AUDIO && it.isSelected }?.getTrackFormat(0)?.language

    @Test fun theChosenAudioTrackIsStoredAndTakenOnTheNextStart() {
        // An AAC decoder in Robolectric's codec list, so the film's two audio tracks (en first, de) can play.
        ShadowMediaCodecList.addCodec(
            MediaCodecInfoBuilder.newBuilder().setName("stub.aac.decoder").setCapabilities(
                MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                    .setMediaFormat(MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 8_000, 1)).build(),
            ).build(),
        )
        // The decoder writes input.remaining() rounded down to a multiple of 4 bytes of zeros and
        // then consumes all input. For example, 4097 bytes in gives 4096 out.
        ShadowMediaCodec.addDecoder("stub.aac.decoder", ShadowMediaCodec.CodecConfig(4096, 8192) { input, output ->
            output.put(ByteArray(input.remaining() / 4 * 4)) // silence, whole 16-bit frames
            input.position(input.limit())
        })
        val intent = Intent()
            .putExtra(PlayerActivity.EXTRA_URL, "${base}movie/demo/demo-pass/2002.mkv")
            .putExtra(PlayerActivity.EXTRA_CONTENT_TYPE, "MOVIE")
            .putExtra(PlayerActivity.EXTRA_CONTENT_ID, 2002L)
            .putExtra(PlayerActivity.EXTRA_CONTENT_KEY, "MOVIE:2002")
        val first = launch(intent)
        val activity = first.get()
        // English, the first audio track, is selected at start.
        idleUntil { activity.selectedAudioLanguage() == "en" }

        activity.findViewById<android.view.View>(R.id.btnAudio).performClick()
        val chooser = ShadowDialog.getLatestDialog() as AlertDialog
        // Row 2 of the chooser is the German track. Text from the em dash onward is cut off before
        // comparing.
        assertEquals("Deutsch (DE)", chooser.listView.adapter.getItem(2).toString().substringBefore(" \u2014"))
        chooser.pick(2)
        idleUntil { activity.selectedAudioLanguage() == "de" }
        first.pause().stop().destroy() // released, so its decoder stops running

        // The second launch uses the same intent and must select German by itself, from the stored
        // choice.
        val next = launch(intent)
        idleUntil { next.get().selectedAudioLanguage() == "de" }
        assertEquals("de", next.get().selectedAudioLanguage())
        next.pause().stop().destroy()
    }

    @Test fun stoppingKeepsTheResumePositionOrMarksTheMovieWatchedNearItsEnd() {
        // Plays movie id from startMs and waits until the duration is known. It checks that
        // playback is at or past startMs, then pauses and stops the activity, which the later
        // checks depend on.
        fun playAndStop(id: Long, startMs: Long) {
            val controller = launch(
                Intent()
                    .putExtra(PlayerActivity.EXTRA_URL, "${base}movie/demo/demo-pass/$id.mp4")
                    .putExtra(PlayerActivity.EXTRA_CONTENT_TYPE, "MOVIE")
                    .putExtra(PlayerActivity.EXTRA_CONTENT_ID, id)
                    .putExtra(PlayerActivity.EXTRA_CONTENT_KEY, "MOVIE:$id")
                    .putExtra(PlayerActivity.EXTRA_START_POS_MS, startMs),
            )
            val player = { controller.get().findViewById<PlayerView>(R.id.playerView).player }
            idleUntil { (player()?.duration ?: 0L) > 0L }
            assertTrue(player()!!.currentPosition >= startMs)
            controller.pause().stop()
        }
        // Reads the continue list once and returns the position stored for key, or null when the
        // key is absent.
        fun continuePosition(key: String) = runBlocking { LibraryStore.continueFlow(ctx).first() }.firstOrNull { it.key == key }?.positionMs

        // The stand-in's film lasts 40 s: stopped at 5 s it is kept for resuming (details hand that position on).
        playAndStop(2001, 5_000L)
        idleUntil { continuePosition("MOVIE:2001") != null }
        assertTrue(continuePosition("MOVIE:2001")!! >= 5_000L)
        assertFalse(WatchStateStore.isWatched(ctx, "MOVIE:2001"))

        // Within its last 30 s it counts as watched and leaves continue watching.
        playAndStop(2101, 15_000L)
        idleUntil { WatchStateStore.isWatched(ctx, "MOVIE:2101") }
        assertTrue(WatchStateStore.isWatched(ctx, "MOVIE:2101"))
        assertNull(continuePosition("MOVIE:2101"))
    }

    /**
     * Drives PlayerManager directly, without any activity.
     */
    @Test fun anExternalSubtitleAttachedMidFilmKeepsItsPosition() {
        val url = "${base}movie/demo/demo-pass/2001.mp4"
        // Writes a one-cue SRT file into the cache directory.
        val srt = java.io.File(ctx.cacheDir, "film.en.srt").apply { writeText("1\n00:00:01,000 --> 00:00:02,000\nHello\n") }
        val manager = PlayerManager(ctx)
        manager.play(url, startPositionMs = 5_000L)
        idleUntil { manager.player.duration > 0L }
        manager.applyExternalSrt(url, android.net.Uri.fromFile(srt), "en", "English")
        // Attaching the subtitle must not move playback back before the 5 s start.
        assertTrue(manager.player.currentPosition >= 5_000L)
        // Frees the player the manager holds.
        manager.release()
    }

    @Test fun multiviewPlaysTheSessionsChannelsAndSwitchesATile() {
        // The store returns a session handle for the channel list starting at index 0, and the
        // intent carries only that handle.
        val session = LivePlaybackSessionStore.put(
            longArrayOf(101, 102, 201), arrayOf("Stub News 24", "Stub World", "Stub Sport"), 0, null,
        )
        val activity = Robolectric.buildActivity(
            MultiviewActivity::class.java,
            Intent(ctx, MultiviewActivity::class.java).putExtra(MultiviewActivity.EXTRA_SESSION, session),
        ).setup().get()
        // Each tile holds its own PlayerView under the same id, so the tile's id scopes the
        // lookup.
        fun tileUri(id: Int) = activity.findViewById<android.view.View>(id).findViewById<PlayerView>(R.id.multiviewPlayer)
            .player?.currentMediaItem?.localConfiguration?.uri?.toString()
        idleUntil { tileUri(R.id.tileOne) != null && tileUri(R.id.tileTwo) != null }
        // The two tiles start on the session's first two channels.
        assertEquals("${base}live/demo/demo-pass/101.m3u8", tileUri(R.id.tileOne))
        assertEquals("${base}live/demo/demo-pass/102.m3u8", tileUri(R.id.tileTwo))

        // A full DPAD_CENTER press, down then up, opens the channel picker; row 2 puts id 201 on
        // tile one.
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER))
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER))
        (ShadowDialog.getLatestDialog() as AlertDialog).pick(2)
        idleUntil { tileUri(R.id.tileOne)?.endsWith("/201.m3u8") == true }
        assertEquals("${base}live/demo/demo-pass/201.m3u8", tileUri(R.id.tileOne))
    }
}
