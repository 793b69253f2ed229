/*
 * Scrolls a ScrollView's content once, from top to bottom at a steady pace. The running
 * ValueAnimator is kept in the view's tag, so calling start again cancels it first.
 */
package com.example.tviptv.util

import android.animation.ValueAnimator
import android.view.animation.LinearInterpolator
import android.widget.ScrollView
import kotlin.math.max

object AutoScrollHelper {

    fun start(scrollView: ScrollView) {
        scrollView.post {
            // The view's tag holds its running animator, stopped before the scroll starts again.
            (scrollView.tag as? ValueAnimator)?.cancel()
            scrollView.scrollTo(0, 0)

            val child = scrollView.getChildAt(0) ?: return@post
            val maxScroll = max(0, child.height - scrollView.height)
            // Content that overflows by 24 px or less is left unanimated.
            if (maxScroll <= 24) return@post

            // For example, 500 px of overflow gives 7000 + 9000 = 16000 ms, and 1000 px would give
            // 25000 ms, which is capped at 22000.
            val duration = (7000L + maxScroll * 18L)
                .coerceIn(7000L, 22000L)

            ValueAnimator.ofInt(0, maxScroll).apply {
                this.duration = duration
                startDelay = 900L
                interpolator = LinearInterpolator()
                addUpdateListener {
                    scrollView.scrollTo(0, it.animatedValue as Int)
                }
                start()
            }.also { scrollView.tag = it }
        }
    }
}
