package com.example.tviptv.ui.screens

import android.view.View

import kotlinx.coroutines.delay

internal suspend fun MoviesHubFragment.showCategoryLoadStatus(
    message: String,
    autoHideMillis: Long
) {
    delay(autoHideMillis)
    // _binding may be cleared during the delay; then there is nothing to hide.
    val binding = _binding ?: return
    // Hide only if the status still shows this message.
    if (binding.tvCategoryLoadStatus.text.toString() == message) {
        binding.tvCategoryLoadStatus.visibility = View.GONE
    }
}
