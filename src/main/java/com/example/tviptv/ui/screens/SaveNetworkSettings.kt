package com.example.tviptv.ui.screens

import com.example.tviptv.AppPrefs
import com.example.tviptv.R
import com.example.tviptv.cloud.IptvCloudClient
import com.example.tviptv.ServiceLocator
import com.example.tviptv.localization.uiText
import com.example.tviptv.net.NetworkModule

private suspend fun SettingsFragment.saveNetworkSettings(providers: List<Pair<String, String>>) {
        val ctx = context ?: return
        // Falls back to cloudflare when the spinner position has no matching provider.
        val dohProvider = providers.getOrNull(b.spDohProvider.selectedItemPosition)?.first ?: "cloudflare"
        AppPrefs.saveNetwork(ctx, dohEnabled = b.cbDoh.isChecked, dohProvider = dohProvider)
        // These are reset after saving so later network use picks up the new DoH choice.
        NetworkModule.reset()
        IptvCloudClient.reset()
        ServiceLocator.clear()
        toast(uiText(R.string.runtime_saved_network_settings_0e5562bb))
    }
