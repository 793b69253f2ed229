package com.example.tviptv.prefs

/**
 * Connection fields of the active provider. For a Stalker portal [username] holds the MAC address.
 */
data class XtreamCreds(
    val baseUrl: String,
    val username: String,
    val password: String,
)
