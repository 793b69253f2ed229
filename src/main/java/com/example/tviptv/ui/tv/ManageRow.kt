package com.example.tviptv.ui.tv

/** A category row of the TV category manager: [title] as listed, [shown] in the TV section or not. */
data class ManageRow(
    val id: Long,
    val title: String,
    val shown: Boolean = true,
)
