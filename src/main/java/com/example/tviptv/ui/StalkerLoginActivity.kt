/*
 * Reads a portal URL and a MAC address, requires both, and checks the address with addressAllowed
 * together with the insecure-HTTP checkbox. It then saves them as a new Stalker account without
 * replacing the active one.
 */
package com.example.tviptv.ui

import android.content.Intent
import android.os.Bundle
import androidx.lifecycle.lifecycleScope
import com.example.tviptv.R
import com.example.tviptv.databinding.ActivityStalkerLoginBinding
import com.example.tviptv.localization.uiText
import com.example.tviptv.providers.ProviderType
import com.example.tviptv.ui.util.DeltaToast
import kotlinx.coroutines.launch

/** Stalker/MAG portal login: the account keeps the portal URL and the MAC as its user. */
class StalkerLoginActivity : ResponsiveTvActivity() {
    private lateinit var binding: ActivityStalkerLoginBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityStalkerLoginBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.btnSavedProviders.setOnClickListener {
            startActivity(Intent(this, ProviderAccountsActivity::class.java))
        }
        binding.btnSave.setOnClickListener {
            val url = binding.etPortalUrl.text?.toString()?.trim().orEmpty()
            // The MAC is upper-cased, so the same address typed in either case is stored the same
            // way.
            val mac = binding.etMacAddress.text?.toString()?.trim()?.uppercase().orEmpty()
            if (url.isEmpty() || mac.isEmpty()) {
                DeltaToast.show(this, uiText(this, R.string.login_fields_required))
                return@setOnClickListener
            }
            // On a false result the click ends here, while the button is still enabled.
            if (!addressAllowed(url, binding.cbAllowInsecureHttp.isChecked)) return@setOnClickListener
            // The button is disabled for the length of the save so repeated presses cannot start a
            // second save. Stalker logins carry no password, so an empty one is passed below.
            binding.btnSave.isEnabled = false
            lifecycleScope.launch {
                saveProviderLogin(ProviderType.STALKER, url, mac, "", replaceActive = false)
                binding.btnSave.isEnabled = true
            }
        }
        // Posted so the URL field takes focus once the layout is attached.
        binding.etPortalUrl.post { binding.etPortalUrl.requestFocus() }
    }
}
