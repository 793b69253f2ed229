/*
 * Edits a LibraryItem's display name through RenameStore. The field starts with the current
 * display title, and the message shows item.title as the original. Saving trimmed non-blank text
 * stores it. Saving blank text clears the override, just like the Original button. Both of those
 * paths show a toast and call onChanged, while Cancel does neither.
 */
package com.example.tviptv.ui.util

import android.content.Context
import android.widget.EditText

import androidx.appcompat.app.AlertDialog

import com.example.tviptv.R
import com.example.tviptv.library.LibraryItem
import com.example.tviptv.localization.uiText
import com.example.tviptv.util.RenameStore

object RenameDialog {

    fun show(context: Context, item: LibraryItem, onChanged: () -> Unit = {}) {
        val input = EditText(context).apply {
            setSingleLine(true)
            setText(RenameStore.displayTitle(context, item))
            // Places the cursor at the end of the prefilled name.
            setSelection(text?.length ?: 0)
            hint = uiText(context, R.string.runtime_new_name_9e627c7b)
        }

        AlertDialog.Builder(context)
            .setTitle(uiText(context, R.string.runtime_rename_d3f4cb89))
            .setMessage(uiText(context, R.string.runtime_original_value_d79a3754, item.title))
            .setView(input)
            .setPositiveButton(uiText(context, R.string.runtime_save_efc007a3)) { _, _ ->
                val value = input.text?.toString().orEmpty().trim()
                // Text that is blank after trimming restores the original name, so an empty name
                // is never stored.
                if (value.isBlank()) {
                    RenameStore.clear(context, item)
                    DeltaToast.show(context, uiText(context, R.string.runtime_original_name_restored_c82ad56a))
                } else {
                    RenameStore.set(context, item, value)
                    DeltaToast.show(context, uiText(context, R.string.runtime_renamed_e5ad1c6b))
                }
                // Runs on both branches, whether the name was set or cleared.
                onChanged()
            }
            .setNeutralButton(uiText(context, R.string.runtime_original_c0a8060f)) { _, _ ->
                RenameStore.clear(context, item)
                DeltaToast.show(context, uiText(context, R.string.runtime_original_name_restored_c82ad56a))
                onChanged()
            }
            .setNegativeButton(uiText(context, R.string.runtime_cancel_77dfd213), null)
            .show()
    }
}
