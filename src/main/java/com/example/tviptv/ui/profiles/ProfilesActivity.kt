/*
 * Profiles come from ProfilesStore and are redrawn after every change, and a default profile is
 * ensured before the first draw. Every action runs in a coroutine. ask suspends on a dialog until
 * OK or dismissal, unlocked puts switching and every long-press action behind the parental PIN,
 * and change applies the chosen action through ProfilesStore.update. A profile stores only a
 * protection marker, while PinStore sets and checks the PIN, so all protected profiles share one
 * PIN.
 */
package com.example.tviptv.ui.profiles

import android.os.Bundle
import android.text.InputType
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import com.example.tviptv.R
import com.example.tviptv.databinding.ActivitySectionBinding
import com.example.tviptv.faza3.PinStore
import com.example.tviptv.localization.uiText
import com.example.tviptv.profiles.ProfilesStore
import com.example.tviptv.profiles.UserProfile
import com.example.tviptv.ui.ResponsiveTvActivity
import com.example.tviptv.ui.screens.RowItem
import com.example.tviptv.ui.screens.SimpleRowAdapter
import com.example.tviptv.ui.util.DeltaToast
import java.util.UUID
import kotlin.coroutines.resume
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * The viewer profiles: OK switches to one (or adds one from the last row), a long press renames,
 * protects, unprotects or removes it. A protected profile asks for the parental PIN first.
 */
class ProfilesActivity : ResponsiveTvActivity() {
    private lateinit var b: ActivitySectionBinding
    private val adapter = SimpleRowAdapter(::onRow, ::onRowLong)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        b = ActivitySectionBinding.inflate(layoutInflater)
        setContentView(b.root)
        b.title.text = uiText(this, R.string.label_profiles)
        b.rv.layoutManager = LinearLayoutManager(this)
        b.rv.adapter = adapter
        lifecycleScope.launch {
            // Runs before show, so the first draw already includes the default profile.
            ProfilesStore.ensureDefault(this@ProfilesActivity)
            show()
        }
    }

    private suspend fun show() {
        // The active id decides which row gets the active note.
        val active = ProfilesStore.activeProfileIdNow(this)
        adapter.submit(
            ProfilesStore.profiles(this).map { profile ->
                val notes = listOfNotNull(
                    uiText(this, R.string.profiles_active).takeIf { profile.id == active },
                    uiText(this, R.string.profiles_pin_protected).takeIf { profile.pin != null },
                )
                // An active, protected profile shows both notes joined with " • ", and an
                // inactive, unprotected one shows an empty subtitle.
                RowItem(profile.name, notes.joinToString(" • "), profile)
            } + RowItem(uiText(this, R.string.profiles_add)),
        )
    }

    private fun onRow(position: Int) {
        val row = adapter.getOrNull(position) ?: return
        lifecycleScope.launch {
            val profile = row.payload as? UserProfile
            if (profile == null) {
                val name = ask(uiText(this@ProfilesActivity, R.string.runtime_new_name_9e627c7b), "", pin = false)
                // A blank or cancelled name adds nothing. A new profile gets a random UUID as its
                // id.
                if (!name.isNullOrBlank()) {
                    ProfilesStore.update(this@ProfilesActivity) { it + UserProfile(UUID.randomUUID().toString(), name) }
                }
            } else if (unlocked(profile)) {
                ProfilesStore.setActive(this@ProfilesActivity, profile.id)
                DeltaToast.show(this@ProfilesActivity, uiText(this@ProfilesActivity, R.string.profiles_switched, profile.name))
            }
            // Redraws whether or not anything changed, for example after a wrong PIN.
            show()
        }
    }

    private fun onRowLong(position: Int) {
        val profile = adapter.getOrNull(position)?.payload as? UserProfile ?: return
        // The middle action depends on protection. change matches on these string resource ids, so
        // they also serve as action codes.
        val actions = listOf(
            R.string.runtime_rename_d3f4cb89,
            if (profile.pin == null) R.string.profiles_set_pin else R.string.profiles_clear_pin,
            R.string.profiles_remove,
        )
        AlertDialog.Builder(this)
            .setTitle(profile.name)
            .setItems(actions.map { uiText(this, it) }.toTypedArray()) { _, which ->
                lifecycleScope.launch {
                    // The PIN is asked before any of the actions, so a protected profile cannot be
                    // renamed, unprotected or removed without it.
                    if (unlocked(profile)) change(profile, actions[which])
                    show()
                }
            }
            .show()
    }

    private suspend fun change(profile: UserProfile, action: Int) {
        when (action) {
            R.string.runtime_rename_d3f4cb89 -> {
                val name = ask(uiText(this, R.string.runtime_new_name_9e627c7b), profile.name, pin = false)
                if (name.isNullOrBlank()) return
                ProfilesStore.update(this) { list -> list.map { if (it.id == profile.id) it.copy(name = name) else it } }
            }
            R.string.profiles_set_pin -> {
                // Cancelling ends here. An empty entry continues and is checked below.
                val pin = ask(uiText(this, R.string.profiles_set_pin), "", pin = true) ?: return
                // The first protected profile sets the parental PIN; later ones must give the same.
                val ok = if (PinStore.hasPin(this)) {
                    PinStore.verify(this, pin)
                } else {
                    // A failure thrown by setPin counts as not ok.
                    runCatching { PinStore.setPin(this, pin) }.isSuccess
                }
                if (!ok) {
                    DeltaToast.show(this, uiText(this, R.string.runtime_pin_must_contain_4_8_digits_5fa7556b))
                    return
                }
                // The profile keeps only the marker, never the digits.
                ProfilesStore.update(this) { list -> list.map { if (it.id == profile.id) it.copy(pin = PARENTAL_PIN) else it } }
            }
            R.string.profiles_clear_pin ->
                ProfilesStore.update(this) { list -> list.map { if (it.id == profile.id) it.copy(pin = null) else it } }
            R.string.profiles_remove -> {
                val rest = ProfilesStore.profiles(this).filterNot { it.id == profile.id }
                // Removing the only profile does nothing.
                if (rest.isEmpty()) return
                ProfilesStore.update(this) { list -> list.filterNot { it.id == profile.id } }
                // If the removed profile was active, the first remaining profile becomes active.
                if (ProfilesStore.activeProfileIdNow(this) == profile.id) ProfilesStore.setActive(this, rest.first().id)
            }
        }
    }

    /** True for an unprotected profile, or when the parental PIN is entered right. */
    private suspend fun unlocked(profile: UserProfile): Boolean {
        // With no parental PIN set in PinStore, even a marked profile opens without asking.
        if (profile.pin == null || !PinStore.hasPin(this)) return true
        // Cancelling counts as a failed unlock, without a toast.
        val pin = ask(uiText(this, R.string.profiles_enter_pin), "", pin = true) ?: return false
        if (PinStore.verify(this, pin)) return true
        DeltaToast.show(this, uiText(this, R.string.profiles_wrong_pin))
        return false
    }

    /** Shows a text or PIN field; null when the dialog is cancelled. */
    private suspend fun ask(title: String, text: String, pin: Boolean): String? = suspendCancellableCoroutine { cont ->
        val input = EditText(this).apply {
            id = android.R.id.edit
            setSingleLine(true)
            setText(text)
            // Digits only, hidden as they are typed.
            if (pin) inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD
        }
        // The coroutine resumes once: OK gives the trimmed text and any other dismissal gives
        // null. The isActive checks stop the dismiss listener, which also fires after OK, from
        // resuming a second time.
        val dialog = AlertDialog.Builder(this)
            .setTitle(title)
            .setView(input)
            .setPositiveButton(R.string.ok) { _, _ -> if (cont.isActive) cont.resume(input.text?.toString().orEmpty().trim()) }
            .setNegativeButton(R.string.cancel, null)
            .setOnDismissListener { if (cont.isActive) cont.resume(null) }
            .show()
        // If the calling coroutine is cancelled, the dialog is closed with it.
        cont.invokeOnCancellation { dialog.dismiss() }
    }

    private companion object {
        /** Stored as the [UserProfile.pin] of a protected profile; the PIN itself stays in PinStore. */
        const val PARENTAL_PIN = "parental"
    }
}
