package com.example.tviptv.ui

import android.app.Activity
import android.os.Looper
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Idles the paused main looper until [value] gives a non-null answer (20 s at most). */
fun <T> until(what: String, value: () -> T?): T {
    val end = System.currentTimeMillis() + 20_000
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        value()?.let { return it }
        check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
        Thread.sleep(20)
    }
}

/** Starts the activity that [from] started, as the system would, and returns it. */
@Suppress("UNCHECKED_CAST")
fun next(from: Activity): Activity {
    val intent = until("the screen after ${from.javaClass.simpleName}") { shadowOf(from).nextStartedActivity }
    val cls = Class.forName(intent.component!!.className) as Class<Activity>
    return Robolectric.buildActivity(cls, intent).setup().get()
}

/** The row view at [position] of a list, once it is laid out (a list never laid out gets a layout pass). */
fun RecyclerView.row(position: Int): View = until("row $position") {
    if (width == 0) {
        measure(View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY))
        layout(0, 0, 1280, 2000)
    }
    findViewHolderForAdapterPosition(position)?.itemView ?: run { scrollToPosition(position); null }
}
