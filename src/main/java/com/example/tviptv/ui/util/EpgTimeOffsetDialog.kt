/*
 * Lets the user pick an EPG time offset in minutes, either from a preset list or by typing a
 * custom value, and reports the choice through onApply. show lists the presets with the current
 * value checked. Its Custom button opens showCustom, whose field is prefilled with the current
 * value. format produces a short signed label for use elsewhere.
 */
package com.example.tviptv.ui.util

import android.content.Context
import android.text.InputType
import android.widget.EditText
import android.widget.FrameLayout

import androidx.appcompat.app.AlertDialog

import com.example.tviptv.R
import com.example.tviptv.localization.uiText

object EpgTimeOffsetDialog {
    /**
     * Nine presets from -180 to +180 minutes; 0 means no offset.
     */
    private val presetMinutes = intArrayOf(-180, -120, -60, -30, 0, 30, 60, 120, 180)

    fun show(
        context: Context,
        currentMinutes: Int,
        onApply: (Int) -> Unit
    ) {
        val labels = presetMinutes.map { minutes ->
            when {
                minutes == 0 -> uiText(context, R.string.runtime_provider_time_no_offset)
                // Positive values use a string with an explicit plus, while negative values carry
                // their own minus sign from the number.
                minutes > 0 -> uiText(context, R.string.runtime_plus_value_minutes, minutes)
                else -> uiText(context, R.string.runtime_value_minutes, minutes)
            }
        }.toTypedArray()

        // indexOf returns -1 when the current value is not a preset, for example 45, so no item is
        // checked.
        val selected = presetMinutes.indexOf(currentMinutes)

        AlertDialog.Builder(context)
            .setTitle(uiText(context, R.string.runtime_epg_time_offset_04771414))
            .setSingleChoiceItems(labels, selected) { dialog, which ->
                dialog.dismiss()
                // Choosing a preset applies it at once and closes the dialog, with no confirm
                // step.
                onApply(presetMinutes[which])
            }
            .setNeutralButton(uiText(context, R.string.runtime_custom_dce04fd3)) { _, _ ->
                showCustom(context, currentMinutes, onApply)
            }
            .setNegativeButton(uiText(context, R.string.runtime_cancel_77dfd213), null)
            .show()
    }

    fun format(context: Context, minutes: Int): String = when {
        // Zero uses the unsigned short string, so it shows without a sign.
        minutes == 0 -> uiText(context, R.string.runtime_value_minutes_short, 0)
        minutes > 0 -> uiText(context, R.string.runtime_plus_value_minutes_short, minutes)
        else -> uiText(context, R.string.runtime_value_minutes_short, minutes)
    }

    /**
     * The preset dialog closes when its neutral button is pressed, so cancelling here does not
     * bring the preset list back.
     */
    private fun showCustom(
        context: Context,
        currentMinutes: Int,
        onApply: (Int) -> Unit
    ) {
        val input = EditText(context).apply {
            setText(currentMinutes.toString())
            // The signed flag allows a leading minus for negative offsets.
            inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_SIGNED
            setSingleLine(true)
            hint = uiText(context, R.string.runtime_minutes_for_example_60_or_60_27c8be5f)
            // Selecting the prefilled value means the first keystroke replaces it.
            selectAll()
        }

        val horizontalPadding = (24 * context.resources.displayMetrics.density).toInt()
        val container = FrameLayout(context).apply {
            setPadding(horizontalPadding, 8, horizontalPadding, 0)
            addView(
                input,
                FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT
                )
            )
        }

        val dialog = AlertDialog.Builder(context)
            .setTitle(uiText(context, R.string.runtime_custom_epg_time_offset_7516b9d2))
            .setMessage(uiText(context, R.string.runtime_use_a_positive_value_when_programs_are_e06b9095))
            .setView(container)
            .setPositiveButton(uiText(context, R.string.runtime_apply_cfea419c), null)
            .setNegativeButton(uiText(context, R.string.runtime_cancel_77dfd213), null)
            .create()

        // The positive button is rebound so invalid input keeps the dialog open.
        dialog.setOnShowListener {
            // getButton only returns the button once the dialog is shown, which is why the
            // listener is attached here.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                // toIntOrNull yields null for empty text, a bare "-", or numbers beyond Int range.
                val parsed = input.text?.toString()?.trim()?.toIntOrNull()
                if (parsed == null) {
                    input.error = uiText(context, R.string.runtime_enter_minutes_between_1440_and_1440_955d3b17)
                    return@setOnClickListener
                }
                // Valid numbers outside the range are clamped rather than rejected: 2000 becomes
                // 1440 and -5000 becomes -1440.
                onApply(parsed.coerceIn(-1440, 1440))
                dialog.dismiss()
            }
            input.requestFocus()
        }
        dialog.show()
    }
}
