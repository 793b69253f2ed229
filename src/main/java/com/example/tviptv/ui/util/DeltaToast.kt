/*
 * Shows a toast with a custom view: a rounded panel with a fixed "DELTA" label above the message,
 * placed near the bottom centre. show builds the view through makeView and sizes offsets and
 * padding with dp. short and long only choose the duration.
 */
package com.example.tviptv.ui.util

import android.content.Context
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.view.Gravity
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import com.example.tviptv.R

object DeltaToast {

    fun show(context: Context, message: CharSequence, longDuration: Boolean = false) {
        // The toast and its views are built on the application context, so they keep no reference
        // to the context that was passed in.
        val appContext = context.applicationContext
        val toast = Toast(appContext)
        toast.duration = if (longDuration) Toast.LENGTH_LONG else Toast.LENGTH_SHORT
        // The y offset is 42 dp above the bottom edge; at density 2.0 that is 84 px.
        toast.setGravity(Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL, 0, dp(appContext, 42))
        toast.view = makeView(appContext, message)
        toast.show()
    }

    fun short(context: Context, message: CharSequence) {
        show(context, message, longDuration = false)
    }

    fun long(context: Context, message: CharSequence) {
        show(context, message, longDuration = true)
    }

    private fun makeView(context: Context, message: CharSequence): LinearLayout {
        val root = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            background = context.getDrawableCompat(R.drawable.bg_delta_toast)
            elevation = dp(context, 12).toFloat()
            setPadding(dp(context, 18), dp(context, 11), dp(context, 18), dp(context, 12))
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
        }

        val label = TextView(context).apply {
            text = "DELTA"
            setTextColor(0xFF20B8F2.toInt())
            textSize = 10f
            typeface = Typeface.DEFAULT_BOLD
            letterSpacing = 0.16f
            includeFontPadding = false
        }

        val textView = TextView(context).apply {
            text = message
            setTextColor(0xFFF5FBFF.toInt())
            textSize = 14f
            typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
            // Messages longer than three lines are cut off.
            maxLines = 3
            includeFontPadding = true
        }

        root.addView(label)
        root.addView(textView)
        return root
    }

    private fun Context.getDrawableCompat(id: Int): Drawable? =
        getDrawable(id)

    private fun dp(context: Context, value: Int): Int {
        // Truncates toward zero: 11 dp at density 1.5 gives 16.5, which becomes 16 px.
        return (value * context.resources.displayMetrics.density).toInt()
    }
}
