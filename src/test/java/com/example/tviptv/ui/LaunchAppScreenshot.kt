/*
 * Drives the app from LauncherActivity through the login choice, the Xtream login, the startup
 * categories, Home with Info and each menu section, writing a PNG of every screen. Each step gets
 * the following screen by calling next on the previous activity and waits on the UI with until.
 * shot then lays out the window's decor view and draws it into a bitmap. A MockWebServer running
 * XtreamStub serves the provider that the login form points at. CloudStub and TmdbStub start, and
 * goOnline runs, before the launcher is built. The count field is shared by all shots, so file
 * names are numbered in capture order.
 */
package com.example.tviptv.ui

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import com.example.tviptv.R
import com.example.tviptv.goOnline
import com.example.tviptv.stubs.CloudStub
import com.example.tviptv.stubs.TmdbStub
import com.example.tviptv.stubs.XtreamStub
import com.example.tviptv.ui.screens.SimpleRowAdapter
import java.io.File
import okhttp3.mockwebserver.MockWebServer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Not a unit test (its name is outside Surefire's default includes): the program's start. Starts
 * LauncherActivity on a fresh install with the stand-ins (Xtream provider on 127.0.0.1, cloud and
 * TMDB), follows the screens it opens — login choice, Xtream login, startup categories, Home with
 * Info, then each section of the menu — and saves each one as a PNG in target/screenshots/.
 *
 *   mvn -B -o test -Dtest=LaunchAppScreenshot [-Dscreenshot.dir=...]
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(sdk = [35], qualifiers = "w960dp-h540dp-land-television-xhdpi")
class LaunchAppScreenshot {
    /**
     * The output folder is the screenshot.dir system property, or target/screenshots when it is
     * unset, and it is created when the test instance is built.
     */
    private val dir = File(System.getProperty("screenshot.dir") ?: "target/screenshots").apply { mkdirs() }
    /**
     * Numbers the shots in order; with %02d the sixth shot becomes 06-<name>.png.
     */
    private var count = 0

    @Test fun startTheProgramAndCaptureEachScreen() {
        val ctx = ApplicationProvider.getApplicationContext<Context>()
        CloudStub.start()
        TmdbStub.start()
        goOnline(ctx)
        val provider = MockWebServer().apply { dispatcher = XtreamStub(); start() }

        val launcher = Robolectric.buildActivity(LauncherActivity::class.java).setup().get()
        val choice = next(launcher)
        shot(choice, "login-choice")
        choice.findViewById<Button>(R.id.btnXtreamLogin).performClick()
        val login = next(choice)
        // The base URL points at the server's random port on 127.0.0.1. It is plain http, and the
        // insecure-HTTP box is ticked alongside it.
        login.findViewById<EditText>(R.id.etBaseUrl).setText("http://127.0.0.1:${provider.port}/")
        login.findViewById<EditText>(R.id.etUser).setText("demo")
        login.findViewById<EditText>(R.id.etPass).setText("demo-pass")
        login.findViewById<CheckBox>(R.id.cbAllowInsecureHttp).isChecked = true
        shot(login, "xtream-login")
        login.findViewById<Button>(R.id.btnSave).performClick()

        val setup = next(login)
        val rv = setup.findViewById<RecyclerView>(R.id.rv)
        // Waits until the list has more than two rows; takeIf gives null below that, which counts
        // as not yet.
        until("categories") { rv.adapter!!.itemCount.takeIf { it > 2 } }
        rv.row(0).performClick()
        until("ticked") { (rv.adapter as SimpleRowAdapter).getOrNull(0)?.selected?.takeIf { it } }
        shot(setup, "startup-categories")
        // Clicks the last row of the list. The following screen is cast to HomeActivity, so any
        // other activity fails the cast.
        rv.row(rv.adapter!!.itemCount - 1).performClick()

        val home = next(setup) as HomeActivity
        until("Info") { home.supportFragmentManager.findFragmentByTag("home:info")?.takeIf { it.isResumed } }
        Thread.sleep(1500) // the cloud's update and device answers
        shot(home, "home-info")
        val menu = home.findViewById<RecyclerView>(R.id.leftMenu)
        // Menu rows are clicked from position 1, so row 0 is not one of these six. Each tag must
        // match a fragment tagged home:<tag> that reaches resumed.
        listOf("tv", "movies", "series", "favorites", "search", "settings").forEachIndexed { i, tag ->
            menu.row(i + 1).performClick()
            val section = until(tag) { home.supportFragmentManager.findFragmentByTag("home:$tag")?.takeIf { it.isResumed } }
            // The section's list (the one Home focuses) is given up to 10 s to fill from the provider.
            val list = section.view?.findViewById<RecyclerView>(if (tag == "tv") R.id.rvLeft else R.id.rvRight)
            // Polls for up to 10 s while the list exists and is still empty, idling and sleeping
            // 100 ms each round. A null list skips the wait entirely.
            val end = System.currentTimeMillis() + 10_000
            while (list != null && (list.adapter?.itemCount ?: 0) == 0 && System.currentTimeMillis() < end) until("idle") { Unit }.also { Thread.sleep(100) }
            // Waits one more second and idles again before the shot is taken.
            Thread.sleep(1000)
            until("idle") { Unit }
            shot(home, "home-$tag")
        }
        provider.shutdown()
    }

    private fun shot(activity: Activity, name: String) {
        until("$name drawn") { Unit }
        val decor = activity.window.decorView
        // Measures at exactly the current size, at least 1 px each way, so a view that has no size
        // yet still measures. It is then laid out at the origin, and the bitmap takes the measured
        // size.
        decor.measure(
            View.MeasureSpec.makeMeasureSpec(decor.width.coerceAtLeast(1), View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(decor.height.coerceAtLeast(1), View.MeasureSpec.EXACTLY),
        )
        decor.layout(0, 0, decor.measuredWidth, decor.measuredHeight)
        val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        decor.draw(Canvas(bitmap))
        // The prefix increment makes the first file 01-<name>.png.
        val out = File(dir, "%02d-%s.png".format(++count, name))
        // PNG is lossless, so the quality value of 100 has no effect on the output.
        out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: ${out.path} (${bitmap.width}x${bitmap.height})")
    }
}
