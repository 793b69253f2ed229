package com.example.tviptv.profiles

/**
 * A viewer profile; stored as JSON under "profiles_json" (backups drop the [pin]).
 */
data class UserProfile(
    val id: String,
    val name: String,
    val pin: String? = null,
)
