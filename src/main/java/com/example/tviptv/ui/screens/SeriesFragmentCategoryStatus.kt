package com.example.tviptv.ui.screens

import androidx.core.view.isVisible
import kotlinx.coroutines.delay

internal suspend fun SeriesFragment.showCategoryLoadStatusAfterDelay(autoHideMillis: Long, message: String) {
    delay(autoHideMillis)
    // The view may have been destroyed during the delay, leaving no binding.
    val currentBinding = _binding ?: return
    // Hide only if the status has not been replaced in the meantime
    if (currentBinding.tvCategoryLoadStatus.text.toString() == message) {
        currentBinding.tvCategoryLoadStatus.isVisible = false
    }
}
