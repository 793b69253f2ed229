package com.example.tviptv.ui.menu

import androidx.annotation.DrawableRes

/**
 * One row of the main menu. Titles must be unique: MenuAdapter derives stable ids from them.
 */
data class MenuItem(val title: String, @DrawableRes val iconRes: Int)
