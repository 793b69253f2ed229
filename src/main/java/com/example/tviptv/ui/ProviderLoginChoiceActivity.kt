/*
 * Screen for adding a provider, offering an Xtream login, a Stalker login or the list of saved
 * providers. Each button opens its own activity. A coroutine migrates the stored accounts, then
 * shows the saved-providers button only if accounts exist. It then gives focus to the Xtream
 * button.
 */
package com.example.tviptv.ui

import android.content.Intent
import android.os.Bundle
import android.view.View

import androidx.lifecycle.lifecycleScope

import com.example.tviptv.databinding.ActivityProviderLoginChoiceBinding
import com.example.tviptv.providers.ProviderAccountsStore

import kotlinx.coroutines.launch

class ProviderLoginChoiceActivity : ResponsiveTvActivity() {
    private lateinit var binding: ActivityProviderLoginChoiceBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityProviderLoginChoiceBinding.inflate(layoutInflater)
        setContentView(binding.root)

        binding.btnXtreamLogin.setOnClickListener {
            // Only the Xtream login is opened with the add_provider flag.
            startActivity(Intent(this, LoginActivity::class.java).putExtra("add_provider", true))
        }
        binding.btnStalkerLogin.setOnClickListener {
            startActivity(Intent(this, StalkerLoginActivity::class.java))
        }
        binding.btnSavedProviders.setOnClickListener {
            startActivity(Intent(this, ProviderAccountsActivity::class.java))
        }

        // Accounts are counted only after migration, so accounts moved by the migration are
        // included. Until this finishes, the saved-providers button keeps its layout visibility.
        lifecycleScope.launch {
            ProviderAccountsStore.ensureMigrated(this@ProviderLoginChoiceActivity)
            val hasAccounts = ProviderAccountsStore.hasSavedAccountsNow(this@ProviderLoginChoiceActivity)
            binding.btnSavedProviders.visibility = if (hasAccounts) View.VISIBLE else View.GONE
            // Focus is posted so it lands after the visibility change, giving a TV remote a
            // starting button.
            binding.btnXtreamLogin.post { binding.btnXtreamLogin.requestFocus() }
        }
    }
}
