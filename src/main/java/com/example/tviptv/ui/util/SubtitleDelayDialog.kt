/*
 * Shows a dialog for choosing a subtitle delay in milliseconds. The local delayMs, shared by the
 * nested functions and every listener, is the only state. adjust moves it through
 * SubtitleDelayPolicy, and updateValue redraws the labels and accessibility text after each
 * change. Apply, or a click on the delay control, passes the value to onApply and dismisses the
 * dialog. Reset sets the value to zero and keeps the dialog open, while Cancel dismisses without
 * calling onApply.
 */
package com.example.tviptv.ui.util

import android.content.Context
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import androidx.appcompat.app.AlertDialog
import com.example.tviptv.R
import com.example.tviptv.databinding.DialogSubtitleDelayBinding
import com.example.tviptv.localization.uiText
import com.example.tviptv.subtitles.SubtitleDelayPolicy

object SubtitleDelayDialog {

    fun show(context: Context, currentDelayMs: Long, onApply: (Long) -> Unit) {
        val binding = DialogSubtitleDelayBinding.inflate(LayoutInflater.from(context))
        var delayMs = SubtitleDelayPolicy.clamp(currentDelayMs)

        fun updateValue() {
            binding.tvDelayValue.text = SubtitleDelayPolicy.format(delayMs)
            // Negative delays read as earlier, positive ones as later, and zero as aligned.
            binding.tvDelayDirection.text = when {
                delayMs < 0L -> context.uiText(R.string.runtime_subtitles_earlier)
                delayMs > 0L -> context.uiText(R.string.runtime_subtitles_later)
                else -> context.uiText(R.string.runtime_audio_subtitles_aligned)
            }
            binding.delayControl.contentDescription = context.uiText(
                R.string.runtime_subtitle_synchronization_value_left_earlier_right_late_05618c14,
                binding.tvDelayValue.text,
            )
        }

        fun adjust(direction: Int, repeatCount: Int = 0) {
            delayMs = SubtitleDelayPolicy.adjust(delayMs, direction, repeatCount)
            updateValue()
        }

        updateValue()

        // Only left and right are handled here, and other keys return false so focus navigation
        // still works. Both the down and up events of those two keys are consumed, which keeps
        // focus in place. Only ACTION_DOWN changes the value, and each auto-repeat passes its
        // repeatCount to the policy.
        val keyListener = View.OnKeyListener { _, keyCode, event ->
            if (keyCode != KeyEvent.KEYCODE_DPAD_LEFT && keyCode != KeyEvent.KEYCODE_DPAD_RIGHT) {
                return@OnKeyListener false
            }
            if (event.action == KeyEvent.ACTION_DOWN) {
                adjust(
                    direction = if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) -1 else 1,
                    repeatCount = event.repeatCount,
                )
            }
            true
        }
        binding.delayControl.setOnKeyListener(keyListener)
        binding.btnDelayEarlier.setOnKeyListener(keyListener)
        binding.btnDelayLater.setOnKeyListener(keyListener)
        binding.btnDelayEarlier.setOnClickListener { adjust(-1) }
        binding.btnDelayLater.setOnClickListener { adjust(1) }

        // The positive and neutral buttons get null listeners here and are wired in the show
        // listener, once getButton can return them. A listener set on the button itself does not
        // auto-dismiss, which is what lets Reset keep the dialog open.
        val dialog = AlertDialog.Builder(context)
            .setTitle(context.uiText(R.string.runtime_subtitle_synchronization_4f40535f))
            .setView(binding.root)
            .setPositiveButton(context.uiText(R.string.runtime_apply_cfea419c), null)
            .setNeutralButton(context.uiText(R.string.runtime_reset_44c57abd), null)
            .setNegativeButton(android.R.string.cancel, null)
            .create()

        binding.delayControl.setOnClickListener {
            onApply(delayMs)
            dialog.dismiss()
        }

        dialog.setOnShowListener {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                onApply(delayMs)
                dialog.dismiss()
            }
            dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener {
                delayMs = 0L
                updateValue()
                binding.delayControl.requestFocus()
            }
            binding.delayControl.requestFocus()
        }
        dialog.show()
    }
}
