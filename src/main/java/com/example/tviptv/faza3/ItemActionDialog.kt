/*
 * Shows a list dialog of actions for one item, identified by kind and id. Each action that changes
 * state writes through UserLists or NameStore, shows a short toast, then calls onChanged so the
 * caller can refresh. Rename first opens a second dialog with a text field and does the same only
 * when saved.
 */
package com.example.tviptv.faza3

import android.app.AlertDialog
import android.content.Context
import android.widget.EditText
import com.example.tviptv.R
import com.example.tviptv.localization.uiText
import com.example.tviptv.ui.util.DeltaToast

object ItemActionDialog {

    /**
     * isFavorite and isPinned default to the stored state but are read once, when the dialog is
     * built. Labels and toggles follow those values, so a toggle sets the opposite of what was
     * passed, not of what is stored at click time.
     */
    fun show(
        context: Context,
        kind: ItemKind,
        id: Long,
        currentTitle: String,
        isFavorite: Boolean = UserLists.isFavorite(context, kind, id),
        isPinned: Boolean = UserLists.isPinned(context, kind, id),
        onPlay: () -> Unit,
        onInfo: (() -> Unit)? = null,
        onChanged: (() -> Unit)? = null,
        onMultiview: (() -> Unit)? = null,
    ) {
        // Entries appear in insertion order. Info and multiview are added only when their
        // callbacks are non-null, so an entry's index differs between calls.
        val actions = mutableListOf<Pair<String, () -> Unit>>()
        actions += uiText(context, R.string.runtime_play) to onPlay
        actions += uiText(context, R.string.runtime_rename_d3f4cb89) to { rename(context, kind, id, currentTitle, onChanged) }
        // With isFavorite = true, the entry reads as remove, calls setFavorite(..., false) and
        // shows the removed toast. With false, all three flip.
        actions += (if (isFavorite) uiText(context, R.string.runtime_remove_from_favorites) else uiText(context, R.string.runtime_add_to_favorites)) to {
            UserLists.setFavorite(context, kind, id, !isFavorite)
            toast(context, if (isFavorite) uiText(context, R.string.runtime_removed_from_favorites_c259d919) else uiText(context, R.string.runtime_added_to_favorites_2f1e3bed))
            onChanged?.invoke()
        }
        actions += (if (isPinned) uiText(context, R.string.runtime_unpin) else uiText(context, R.string.runtime_pin_to_top)) to {
            UserLists.setPinned(context, kind, id, !isPinned)
            toast(context, if (isPinned) uiText(context, R.string.runtime_unpinned_63ca087d) else uiText(context, R.string.runtime_pinned_to_top_fcedb313))
            onChanged?.invoke()
        }
        actions += uiText(context, R.string.runtime_hide) to {
            UserLists.setHidden(context, kind, id, true)
            toast(context, uiText(context, R.string.runtime_hidden_d4c2792a))
            onChanged?.invoke()
        }
        if (onInfo != null) actions += uiText(context, R.string.runtime_info_4b631f69) to onInfo
        if (onMultiview != null) actions += uiText(context, R.string.multiview) to onMultiview
        actions += uiText(context, R.string.runtime_restore_original_name) to {
            NameStore.clearName(context, kind, id)
            toast(context, uiText(context, R.string.runtime_original_name_restored_c82ad56a))
            onChanged?.invoke()
        }
        // The click listener indexes this snapshot with which, the position of the tapped label,
        // so the label and the action always come from the same pair.
        val safeActions = actions.toList()
        AlertDialog.Builder(context)
            .setTitle(NameStore.displayTitle(context, kind, id, currentTitle))
            .setItems(safeActions.map { it.first }.toTypedArray()) { _, which -> safeActions[which].second() }
            .show()
    }

    private fun rename(
        context: Context,
        kind: ItemKind,
        id: Long,
        currentTitle: String,
        onChanged: (() -> Unit)?,
    ) {
        val input = EditText(context).apply {
            setSingleLine(true)
            // Prefilled with NameStore.displayTitle and fully selected, so typing replaces the
            // whole name.
            setText(NameStore.displayTitle(context, kind, id, currentTitle))
            selectAll()
        }
        AlertDialog.Builder(context)
            .setTitle(uiText(context, R.string.runtime_new_name_9e627c7b))
            .setView(input)
            .setPositiveButton(uiText(context, R.string.runtime_save_efc007a3)) { _, _ ->
                NameStore.setName(context, kind, id, input.text?.toString().orEmpty())
                toast(context, uiText(context, R.string.runtime_name_saved_93e1f46a))
                onChanged?.invoke()
            }
            .setNegativeButton(uiText(context, R.string.runtime_cancel_77dfd213), null)
            .show()
    }

    private fun toast(context: Context, message: String) {
        DeltaToast.show(context.applicationContext, message, false)
    }
}
