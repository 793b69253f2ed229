/*
 * Robolectric tests for remote-control input, home navigation choices, screen density, the
 * watched, rename and usage stores, and subtitle delay. The stores go through the application
 * Context, so what one call writes is what the next call in the same test reads back. The long
 * press is timed by advancing the main Looper's clock, not by sleeping.
 */
package com.example.tviptv.ui.util

import android.content.Context
import android.net.Uri
import android.os.Looper
import android.view.KeyEvent
import androidx.test.core.app.ApplicationProvider
import com.example.tviptv.faza3.ItemKind
import com.example.tviptv.faza3.UsageStats
import com.example.tviptv.library.ContentType
import com.example.tviptv.library.LibraryItem
import com.example.tviptv.ui.navigation.HomeNavigationPolicy
import com.example.tviptv.ui.navigation.HomeNavigationPolicy.BackAction
import com.example.tviptv.ui.navigation.HomeNavigationPolicy.MainMenuAction
import com.example.tviptv.ui.navigation.HomeNavigationPolicy.MainMenuTrigger
import com.example.tviptv.ui.navigation.RemoteKey
import com.example.tviptv.ui.responsive.TvDensityPolicy
import com.example.tviptv.util.RenameStore
import com.example.tviptv.util.SubtitleTimingUtil
import com.example.tviptv.util.WatchStateStore
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class TvInputAndSubtitleTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun longPressFiresOnceAndSwallowsItsClick() {
        val press = TvLongPressController()
        var longs = 0
        // A short press: released before the threshold, nothing fires.
        press.start { longs++ }
        assertFalse(press.release())
        // A held press fires once; key-up reports it so the short action is skipped.
        press.start { longs++ }
        // Advances the main looper's clock by one second and runs whatever falls due in that span;
        // the test relies on this to get past the long-press threshold.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // Across the hold and triggerNow the long action runs only once in total, as the count of
        // 1 below confirms.
        assertTrue(press.triggerNow { longs++ })
        assertTrue(press.release())
        assertEquals(1, longs)
        // consumeClick answers true once after a long press and false afterwards, so exactly one
        // click is swallowed.
        assertTrue(press.consumeClick())
        assertFalse(press.consumeClick())
    }

    @Test
    fun homeBackAndRightFollowTheMenuState() {
        // (true, true) reveals the menu, (false, true) exits the app and (false, false) returns to
        // content.
        assertEquals(BackAction.REVEAL_MENU, HomeNavigationPolicy.backAction(true, true))
        assertEquals(BackAction.EXIT_APP, HomeNavigationPolicy.backAction(false, true))
        assertEquals(BackAction.RETURN_TO_CONTENT, HomeNavigationPolicy.backAction(false, false))
        // RIGHT enters the current content only when the second argument is true; otherwise the
        // menu stays.
        assertEquals(MainMenuAction.ENTER_CURRENT_CONTENT, HomeNavigationPolicy.mainMenuAction(MainMenuTrigger.RIGHT, true))
        assertEquals(MainMenuAction.KEEP_MENU, HomeNavigationPolicy.mainMenuAction(MainMenuTrigger.RIGHT, false))
        // Escape counts as Back and gamepad button A as Confirm, so a keyboard or gamepad can
        // drive the app.
        assertTrue(RemoteKey.isBack(KeyEvent.KEYCODE_ESCAPE) && RemoteKey.isConfirm(KeyEvent.KEYCODE_BUTTON_A))
        // The two results are in the screens' ratio: 320 × 720 / 1080 ≈ 213.3, giving 213 on a
        // 720p screen.
        assertEquals(320, TvDensityPolicy.targetDensityDpi(widthPixels = 1920, heightPixels = 1080))
        assertEquals(213, TvDensityPolicy.targetDensityDpi(widthPixels = 1280, heightPixels = 720))
    }

    @Test
    fun watchedRenameAndUsageMarksAreKept() {
        val item = LibraryItem("MOVIE:5", ContentType.MOVIE, 5, "Heat")
        // toggle returns the new state, which is true here because the item starts unwatched.
        assertTrue(WatchStateStore.toggle(ctx, item))
        // The player marks by key; the screens read by item.
        assertTrue(WatchStateStore.isWatched(ctx, "MOVIE:5"))
        WatchStateStore.setWatched(ctx, "MOVIE:5", false)
        // Clearing by key is seen through the item overload, so both forms share one entry.
        assertFalse(WatchStateStore.isWatched(ctx, item))

        // Surrounding spaces are trimmed before the name is shown.
        RenameStore.set(ctx, item, "  My Heat ")
        assertEquals("My Heat", RenameStore.displayTitle(ctx, item))
        RenameStore.set(ctx, item, " ")
        assertEquals("Heat", RenameStore.displayTitle(ctx, item))

        UsageStats.recordOpen(ctx, ItemKind.TV, 11)
        UsageStats.recordOpen(ctx, ItemKind.TV, 11)
        val exported = UsageStats.exportJson(ctx)
        // Importing an object without the TV entry drops its count to 0, so import replaces the
        // counts rather than adding to them.
        UsageStats.importJson(ctx, JSONObject().put("MOVIE:1", 4))
        assertEquals(0, UsageStats.score(ctx, ItemKind.TV, 11))
        // Restoring the earlier export brings back the count of 2 from the two opens above.
        UsageStats.importJson(ctx, exported)
        assertEquals(2, UsageStats.score(ctx, ItemKind.TV, 11))
    }

    @Test
    fun subtitleDelayShiftsALocalSrtCopy() = runBlocking {
        val srt = File(ctx.filesDir, "ep1.srt").apply { writeText("1\n00:00:01,000 --> 00:00:02,500\nHi\n") }
        // A 1500 ms delay moves each cue later: 1,000 + 1,500 = 2,500 ms and 2,500 + 1,500 = 4,000
        // ms. The result is a URI string, hence Uri.parse below.
        val shifted = SubtitleTimingUtil.prepareShiftedSubtitle(ctx, srt.absolutePath, 1500)!!
        val out = File(Uri.parse(shifted).path!!)
        assertEquals(File(ctx.cacheDir, "subtitles_shift"), out.parentFile)
        assertTrue(out.readText().contains("00:00:02,500 --> 00:00:04,000"))
        // No delay, or a remote file, plays as it is.
        assertEquals(srt.absolutePath, SubtitleTimingUtil.prepareShiftedSubtitle(ctx, srt.absolutePath, 0))
        assertEquals("https://x/s.srt", SubtitleTimingUtil.prepareShiftedSubtitle(ctx, "https://x/s.srt", 900))
    }
}
