/*
 * Switches a movies-section screen between a status panel (loading, empty, or error with retry)
 * and the poster list, driven by paging load states. attach registers a listener on the adapter
 * that maps each refresh state to one of the show methods, which can also be called directly. The
 * three panel states share showPanel, which hides the list and fills the panel views; showContent
 * reverses that.
 */
package com.example.tviptv.ui.screens

import android.view.View
import androidx.core.view.isVisible
import androidx.paging.LoadState
import com.example.tviptv.R
import com.example.tviptv.databinding.ActivityMoviesSectionBinding
import com.example.tviptv.localization.uiText

class SectionLoadStateController(
    private val binding: ActivityMoviesSectionBinding
) {
    fun attach(adapter: PosterAdapter) {
        // Only the refresh state is checked, so append or prepend loads and errors leave the
        // current view as it is. A finished refresh with zero items falls through to the empty
        // panel.
        adapter.addLoadStateListener { states ->
            when {
                states.refresh is LoadState.Loading -> showLoading()
                states.refresh is LoadState.Error -> {
                    val error = states.refresh as LoadState.Error
                    // Falls back to localized text when the exception has no message; the retry
                    // action asks the adapter to repeat the failed load.
                    showError(error.error.message ?: uiText(binding.root.context, R.string.runtime_this_section_could_not_be_loaded)) {
                        adapter.retry()
                    }
                }
                adapter.itemCount == 0 -> showEmpty()
                else -> showContent()
            }
        }
    }

    fun showLoading(message: String = uiText(binding.root.context, R.string.runtime_preparing_this_section)) {
        showPanel(
            title = uiText(binding.root.context, R.string.runtime_loading_8f26c652),
            message = message,
            showProgress = true,
            retry = null
        )
    }

    fun showEmpty(message: String = uiText(binding.root.context, R.string.runtime_no_titles_in_this_section_yet)) {
        showPanel(
            title = uiText(binding.root.context, R.string.runtime_nothing_here_yet),
            message = message,
            showProgress = false,
            retry = null
        )
    }

    fun showError(message: String, retry: () -> Unit) {
        showPanel(
            title = uiText(binding.root.context, R.string.runtime_unable_to_load),
            message = message,
            showProgress = false,
            retry = retry
        )
    }

    fun showContent() {
        binding.sectionStatePanel.isVisible = false
        binding.rv.isVisible = true
    }

    private fun showPanel(
        title: String,
        message: String,
        showProgress: Boolean,
        retry: (() -> Unit)?
    ) {
        // The list keeps its layout space while the panel is shown
        binding.rv.visibility = View.INVISIBLE
        binding.sectionStatePanel.isVisible = true
        binding.sectionStateTitle.text = title
        binding.sectionStateMessage.text = message
        binding.sectionStateProgress.isVisible = showProgress
        binding.btnSectionRetry.isVisible = retry != null
        // The listener is replaced on every call, so a stale retry never runs; with a null retry
        // the button is hidden and a click does nothing.
        binding.btnSectionRetry.setOnClickListener { retry?.invoke() }
        if (retry != null) {
            // Posting defers the focus request until after the visibility change has been handled,
            // so a D-pad user can reach retry directly.
            binding.btnSectionRetry.post { binding.btnSectionRetry.requestFocus() }
        }
    }
}
