/*
 * Covers ProfilesStore's default profile and ContentLockStore's PIN-gated locking. The lock test
 * runs each ContentLockStore call as a coroutine on the main dispatcher and idles Robolectric's
 * main looper until the call shows its PIN dialog. It then types a PIN into the dialog's first
 * EditText and clicks the positive button. A second idle lets the suspended call return its
 * Boolean. The first successful lock stores the PIN in PinStore, and every later call is checked
 * against it.
 */
package com.example.tviptv.profiles

import android.content.Context
import android.os.Looper
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.test.core.app.ApplicationProvider
import com.example.tviptv.AppPrefs
import com.example.tviptv.R
import com.example.tviptv.faza3.PinStore
import com.example.tviptv.library.ContentType
import com.example.tviptv.library.LibraryItem
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class ProfilesAndLocksTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun defaultProfileIsCreatedAndActive() = runBlocking {
        // The default id is reported before ensureDefault has stored anything.
        assertEquals("default", ProfilesStore.activeProfileIdNow(ctx))
        ProfilesStore.ensureDefault(ctx)
        // A second call must not add another record; the regex counts default ids in the stored
        // JSON.
        ProfilesStore.ensureDefault(ctx)
        val json = AppPrefs.dataStore(ctx).data.first()[stringPreferencesKey("profiles_json")].orEmpty()
        assertEquals(1, Regex("\"id\":\"default\"").findAll(json).count())
        assertEquals("default", ProfilesStore.activeProfileIdFlow(ctx).first())
    }

    @Test
    fun lockingSetsThePinAndOpeningNeedsIt() {
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        // Sets the app theme on the activity, so dialogs built on it use that theme.
        activity.setTheme(R.style.Theme_TvIptv)
        val item = LibraryItem("SERIES:3", ContentType.SERIES, 3, "Kids show")

        // With no PIN yet, locking asks for a new one; a PIN that is too short leaves it unlocked.
        assertFalse(withPin("12") { ContentLockStore.toggle(activity, item) })
        assertFalse(ContentLockStore.isLocked(activity, item))
        // A four-digit PIN is accepted: toggle returns true, the item is locked and a PIN now
        // exists.
        assertTrue(withPin("4321") { ContentLockStore.toggle(activity, item) })
        assertTrue(ContentLockStore.isLocked(activity, item) && PinStore.hasPin(activity))

        // A wrong PIN denies access and the stored one grants it.
        assertFalse(withPin("0000") { ContentLockStore.ensureAccess(activity, item) })
        assertTrue(withPin("4321") { ContentLockStore.ensureAccess(activity, item) })
        // Unlocking needs the PIN too.
        assertTrue(withPin("9999") { ContentLockStore.toggle(activity, item) })
        assertFalse(withPin("4321") { ContentLockStore.toggle(activity, item) })
        assertFalse(ContentLockStore.isLocked(activity, item))
    }

    /** Runs [block] on the main thread, types [pin] into the dialog it opens and confirms. */
    private fun withPin(pin: String, block: suspend () -> Boolean): Boolean {
        // On the main dispatcher the block runs only when the main looper is idled below, so its
        // dialog exists after the first idle.
        val result: Deferred<Boolean> = CoroutineScope(Dispatchers.Main).async { block() }
        shadowOf(Looper.getMainLooper()).idle()
        // Takes the most recently shown dialog, which assumes the block has just opened one.
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        findEdit(dialog.window!!.decorView)!!.setText(pin)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // The second idle lets the click resume the coroutine, so await returns a result that is
        // already complete.
        return runBlocking { result.await() }
    }

    /**
     * Depth-first search that returns the first EditText in the view tree, or null if there is
     * none.
     */
    private fun findEdit(view: android.view.View): EditText? = when (view) {
        is EditText -> view
        is android.view.ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { findEdit(view.getChildAt(it)) }
        else -> null
    }
}
