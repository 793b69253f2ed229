package com.example.tviptv.profiles

/**
 * A viewer profile; stored as JSON under "profiles_json" (backups drop the [pin]). A profile with
 * a [pin] asks for the parental PIN (PinStore) before it is switched to or changed.
 */
data class UserProfile(
    val id: String,
    val name: String,
    val pin: String? = null,
)
