package com.example.tviptv.profiles

import android.content.Context
import android.text.InputType
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import com.example.tviptv.R
import com.example.tviptv.faza3.PinStore
import com.example.tviptv.library.LibraryItem
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume

/**
 * Titles locked behind the parental PIN (PinStore), by item key. Locking with no PIN set
 * first asks for a new PIN; opening or unlocking a locked title asks for the PIN.
 */
object ContentLockStore {
    private const val PREFS = "delta_content_locks_v1"

    fun isLocked(context: Context, item: LibraryItem): Boolean = prefs(context).getBoolean(item.key, false)

    /**
     * True when the title is not locked, no PIN exists to check against, or the right PIN was
     * entered.
     */
    suspend fun ensureAccess(context: Context, item: LibraryItem): Boolean {
        if (!isLocked(context, item)) return true
        if (!PinStore.hasPin(context)) return true
        val pin = askPin(context, R.string.runtime_unlock_content, null) ?: return false
        return PinStore.verify(context, pin)
    }

    /** Locks or unlocks the title and returns whether it is locked afterwards. */
    suspend fun toggle(context: Context, item: LibraryItem): Boolean {
        if (isLocked(context, item)) {
            if (!ensureAccess(context, item)) return true
            prefs(context).edit().remove(item.key).apply()
            return false
        }
        if (!PinStore.hasPin(context)) {
            val pin = askPin(context, R.string.runtime_lock_content, R.string.runtime_pin_must_contain_4_8_digits_5fa7556b)
                ?: return false
            // setPin refuses anything but 4 to 8 digits; the title then stays unlocked.
            if (runCatching { PinStore.setPin(context, pin) }.isFailure) return false
        }
        prefs(context).edit().putBoolean(item.key, true).apply()
        return true
    }

    /** Shows a PIN field; null when the dialog is cancelled. */
    private suspend fun askPin(context: Context, titleRes: Int, messageRes: Int?): String? =
        suspendCancellableCoroutine { cont ->
            val input = EditText(context).apply {
                inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD
                setSingleLine(true)
            }
            val dialog = AlertDialog.Builder(context)
                .setTitle(titleRes)
                .apply { messageRes?.let(::setMessage) }
                .setView(input)
                .setPositiveButton(R.string.ok) { _, _ ->
                    if (cont.isActive) cont.resume(input.text?.toString().orEmpty().trim())
                }
                .setNegativeButton(R.string.cancel, null)
                .setOnDismissListener { if (cont.isActive) cont.resume(null) }
                .show()
            cont.invokeOnCancellation { dialog.dismiss() }
        }

    private fun prefs(context: Context) = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
