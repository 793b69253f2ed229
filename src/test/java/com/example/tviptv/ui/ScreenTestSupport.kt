package com.example.tviptv.ui

import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.robolectric.Shadows.shadowOf

/** Idles the main looper, letting IO work run in between, until [check] gives a value (15 s at most). */
fun <T> awaitMain(what: String, check: () -> T?): T {
    repeat(300) {
        shadowOf(Looper.getMainLooper()).idle()
        check()?.let { return it }
        Thread.sleep(50)
    }
    error("timed out waiting for $what")
}

private fun RecyclerView.laidOut(): RecyclerView {
    val spec = { px: Int -> View.MeasureSpec.makeMeasureSpec(px, View.MeasureSpec.EXACTLY) }
    measure(spec(1600), spec(4000))
    layout(0, 0, 1600, 4000)
    return this
}

/** The text of view [textId] in each laid-out row (of the row itself when it is a TextView). */
fun RecyclerView.rowTexts(textId: Int): List<String> = laidOut().let { rv ->
    (0 until rv.childCount).map { rv.getChildAt(it).let { row -> (row.findViewById<TextView>(textId) ?: row as TextView).text.toString() } }
}

/** Clicks the row at adapter position [position]. */
fun RecyclerView.clickPosition(position: Int) {
    laidOut().scrollToPosition(position)
    laidOut().findViewHolderForAdapterPosition(position)!!.itemView.performClick()
    shadowOf(Looper.getMainLooper()).idle()
}

/** Clicks the row whose view [textId] shows [text]. */
fun RecyclerView.clickRow(textId: Int, text: String) {
    val position = rowTexts(textId).indexOf(text).also { check(it >= 0) { "no row $text in ${rowTexts(textId)}" } }
    clickPosition(getChildAdapterPosition(getChildAt(position)))
}
