/*
 * Shows a channel's EPG listings as a list in an AlertDialog. Each listing is split by
 * EpgTimeFormatter.dialogParts with the offset applied, styled into spans by styledRow, and drawn
 * by ReadableEpgAdapter. Tapping a row passes the matching listing to onProgram. The neutral
 * button calls onOffset, and the positive button only closes the dialog.
 */
package com.example.tviptv.ui.util

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextUtils
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan
import android.text.style.StyleSpan
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.ArrayAdapter
import android.widget.TextView

import androidx.appcompat.app.AlertDialog

import com.example.tviptv.R
import com.example.tviptv.localization.uiText
import com.example.tviptv.xtream.EpgListing
import com.example.tviptv.xtream.EpgTimeFormatter

object EpgProgramDialog {
    fun show(
        context: Context,
        title: String,
        listings: List<EpgListing>,
        offsetMinutes: Int,
        onProgram: (EpgListing) -> Unit,
        onOffset: () -> Unit
    ) {
        // With no listings, a single placeholder row sits at index 0 with nothing behind it; the
        // click handler's getOrNull then finds no listing and does nothing.
        val rows = if (listings.isEmpty()) {
            listOf(SpannableStringBuilder(uiText(context, R.string.runtime_no_epg_data)))
        } else {
            listings.map { listing ->
                styledRow(
                    EpgTimeFormatter.dialogParts(
                        listing,
                        offsetMinutes,
                        uiText(context, R.string.runtime_no_title_parentheses)
                    )
                )
            }
        }
        val adapter = ReadableEpgAdapter(context, rows)

        // rows and listings share indices, so the tapped position maps straight back to its
        // listing.
        AlertDialog.Builder(context)
            .setTitle(title)
            .setAdapter(adapter) { _, which ->
                listings.getOrNull(which)?.let(onProgram)
            }
            .setNeutralButton(uiText(context, R.string.runtime_epg_time_offset_04771414)) { _, _ -> onOffset() }
            .setPositiveButton(uiText(context, R.string.runtime_close_bbfa773e), null)
            .show()
    }

    /**
     * Builds "time  title" on the first line and the description on a second line, skipping any
     * blank part. Time is white, bold and 5% larger; the title is near-white and bold; the
     * description is dimmer at 92% size. Example: time "20:00", title "News" and a blank
     * description give "20:00  News" with no newline.
     */
    private fun styledRow(parts: EpgTimeFormatter.DialogParts): CharSequence {
        val text = SpannableStringBuilder()
        if (parts.time.isNotBlank()) {
            val start = text.length
            text.append(parts.time)
            text.setSpan(ForegroundColorSpan(Color.WHITE), start, text.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            text.setSpan(StyleSpan(Typeface.BOLD), start, text.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            text.setSpan(RelativeSizeSpan(1.05f), start, text.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        if (parts.title.isNotBlank()) {
            // The two-space gap is added only when a time precedes the title, so a row without a
            // time starts directly with its title.
            if (text.isNotEmpty()) text.append("  ")
            val start = text.length
            text.append(parts.title)
            text.setSpan(ForegroundColorSpan(Color.rgb(241, 247, 251)), start, text.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            text.setSpan(StyleSpan(Typeface.BOLD), start, text.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        if (parts.description.isNotBlank()) {
            // The newline is added even when time and title are both blank, which leaves an empty
            // first line above the description.
            text.append('\n')
            val start = text.length
            text.append(parts.description)
            text.setSpan(ForegroundColorSpan(Color.rgb(215, 226, 234)), start, text.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            text.setSpan(RelativeSizeSpan(0.92f), start, text.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        return text
    }

    /**
     * Passes resource id 0 because getView builds every row view itself instead of inflating a
     * layout.
     */
    private class ReadableEpgAdapter(
        context: Context,
        rows: List<CharSequence>
    ) : ArrayAdapter<CharSequence>(context, 0, rows) {
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            // convertView is reused only when it is a TextView; otherwise a new row with the
            // large-text styling is created.
            val row = (convertView as? TextView) ?: TextView(context).apply {
                layoutParams = AbsListView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 20f)
                setLineSpacing(dp(2).toFloat(), 1.0f)
                setPadding(dp(18), dp(10), dp(18), dp(10))
                minHeight = dp(64)
                maxLines = 4
                ellipsize = TextUtils.TruncateAt.END
                includeFontPadding = true
                // Leaving the row non-focusable and non-clickable lets the dialog's ListView take
                // key focus and taps and report them to the setAdapter listener.
                isFocusable = false
                isClickable = false
            }

            row.text = getItem(position)
            // Newlines are replaced so accessibility services read the row as one continuous line.
            row.contentDescription = row.text?.toString()?.replace('\n', ' ')
            return row
        }

        private fun dp(value: Int): Int = (value * context.resources.displayMetrics.density).toInt()
    }
}
