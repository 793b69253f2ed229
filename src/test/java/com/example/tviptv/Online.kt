/*
 * Marks the active network of Robolectric's ConnectivityManager shadow as having internet
 * capability, so code that checks connectivity treats the test device as online and talks to the
 * stub servers.
 */
package com.example.tviptv

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/**
 * Robolectric's active network has no capabilities, so NetworkModule would take the device for
 * offline and answer from its cache only: give the network internet access.
 */
fun goOnline(context: Context) {
    val cm = context.getSystemService(ConnectivityManager::class.java)
    // A fresh capabilities object holds none; only INTERNET is added.
    val caps = ShadowNetworkCapabilities.newInstance()
    shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
}
