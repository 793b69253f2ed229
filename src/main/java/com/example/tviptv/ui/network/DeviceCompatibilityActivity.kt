/*
 * Everything is keyed by the active account's base URL, read once in onCreate, and with no account
 * every action button does nothing. fill writes the stored settings into the spinners and fields,
 * and form reads them back into a DeviceIdentitySettings. Save, test and auto-find all go through
 * form, so tests use unsaved edits. The preset spinner shows shownPresets, a category-filtered
 * subset, so its positions must be mapped through that list and not the full one. Saving or
 * resetting notifies NetworkModule and clears ServiceLocator.
 */
package com.example.tviptv.ui.network

import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Spinner
import androidx.lifecycle.lifecycleScope
import com.example.tviptv.R
import com.example.tviptv.ServiceLocator
import com.example.tviptv.databinding.ActivityDeviceCompatibilityBinding
import com.example.tviptv.localization.uiText
import com.example.tviptv.net.DeviceIdentityPreset
import com.example.tviptv.net.DeviceIdentityProfiles
import com.example.tviptv.net.DeviceIdentitySettings
import com.example.tviptv.net.DeviceIdentityStore
import com.example.tviptv.net.NetworkModule
import com.example.tviptv.providers.ProviderAccountsStore
import com.example.tviptv.ui.ResponsiveTvActivity
import com.example.tviptv.ui.util.DeltaToast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Request

/**
 * How the app presents itself to the active provider (DeviceIdentityStore): a preset and the
 * header, HTTP and TLS fields; save, reset, a test request to the provider with the settings on
 * screen, and a search for the first preset the provider accepts.
 */
class DeviceCompatibilityActivity : ResponsiveTvActivity() {
    private lateinit var b: ActivityDeviceCompatibilityBinding
    /**
     * Empty when no account is active, and every button checks this first.
     */
    private var baseUrl = ""
    /**
     * The presets currently in the preset spinner, in spinner order. showPresets replaces this
     * list.
     */
    private var shownPresets = DeviceIdentityProfiles.presets
    /**
     * Category names in first-seen order. The category spinner puts "All" at position 0, so a
     * category's index is its position minus one.
     */
    private val categories = DeviceIdentityProfiles.presets.map { it.category }.distinct()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        b = ActivityDeviceCompatibilityBinding.inflate(layoutInflater)
        setContentView(b.root)
        baseUrl = ProviderAccountsStore.activeAccountNow(this)?.baseUrl.orEmpty()
        b.tvProviderHost.text = if (baseUrl.isBlank()) {
            uiText(this, R.string.runtime_sign_in_to_configure_provider_identity)
        } else {
            // Falls back to a generic label when no host can be taken from the URL.
            DeviceIdentityStore.providerHost(baseUrl) ?: uiText(this, R.string.runtime_provider)
        }
        b.tvPresetCount.text = uiText(this, R.string.identity_preset_count, DeviceIdentityProfiles.presets.size)
        fillSpinner(b.spIdentityCategory, listOf(uiText(this, R.string.runtime_all_6a720856)) + categories)
        // Spinner labels line up by position with HTTP_MODES, TLS_MODES and ENCODINGS, which fill
        // and form use to convert between positions and stored values.
        fillSpinner(b.spIdentityHttp, listOf(uiText(this, R.string.runtime_auto_default), "HTTP/1.1"))
        fillSpinner(b.spIdentityTls, listOf(uiText(this, R.string.runtime_auto_default), "TLS 1.2", "TLS 1.3"))
        fillSpinner(b.spIdentityEncoding, listOf(uiText(this, R.string.runtime_default_808d7dca), "identity", "gzip"))
        showPresets(DeviceIdentityProfiles.presets)
        b.spIdentityCategory.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // The chosen preset's id is read before the spinner is refilled. Its new position
                // is restored only if the preset is still shown.
                val presetId = shownPresets.getOrNull(b.spIdentityPreset.selectedItemPosition)?.id
                // Position 0 keeps every preset, and position 2 keeps those whose category is
                // categories[1].
                showPresets(DeviceIdentityProfiles.presets.filter { position == 0 || it.category == categories[position - 1] })
                shownPresets.indexOfFirst { it.id == presetId }.takeIf { it >= 0 }?.let(b.spIdentityPreset::setSelection)
            }

            override fun onNothingSelected(parent: AdapterView<*>?) = Unit
        }
        // fill resets the category to All before choosing the stored preset, so that preset is in
        // the shown list.
        fill(DeviceIdentityStore.load(this, baseUrl))

        b.btnIdentitySave.setOnClickListener {
            if (baseUrl.isBlank()) return@setOnClickListener
            DeviceIdentityStore.save(this, baseUrl, form())
            // Runs after save so that objects built from now on use the stored settings.
            identityChanged()
            DeltaToast.show(this, uiText(this, R.string.runtime_saved_network_settings_0e5562bb))
        }
        b.btnIdentityReset.setOnClickListener {
            if (baseUrl.isBlank()) return@setOnClickListener
            DeviceIdentityStore.reset(this, baseUrl)
            identityChanged()
            // Re-reads the settings so the screen shows what load returns after the reset.
            fill(DeviceIdentityStore.load(this, baseUrl))
        }
        b.btnIdentityTest.setOnClickListener {
            if (baseUrl.isBlank()) return@setOnClickListener
            b.tvIdentityTestStatus.text = uiText(this, R.string.runtime_working_ellipsis)
            // Tests the values on screen, saved or not. Only the status text is shown, not the
            // success flag.
            lifecycleScope.launch { b.tvIdentityTestStatus.text = test(form()).second }
        }
        b.btnIdentityAutoFind.setOnClickListener {
            if (baseUrl.isBlank()) return@setOnClickListener
            b.tvIdentityTestStatus.text = uiText(this, R.string.runtime_working_ellipsis)
            lifecycleScope.launch {
                // The form is read once, and each try changes only the preset id, keeping the
                // other fields.
                val base = form()
                // Presets are tried in list order with one request each, and the first success
                // stops the loop. Nothing is saved: the match is only selected on screen.
                for (preset in DeviceIdentityProfiles.presets) {
                    val (ok, status) = test(base.copy(presetId = preset.id))
                    if (ok) {
                        // Resetting to All puts the found preset back in shownPresets, so indexOf
                        // can locate it.
                        b.spIdentityCategory.setSelection(0)
                        showPresets(DeviceIdentityProfiles.presets)
                        b.spIdentityPreset.setSelection(shownPresets.indexOf(preset))
                        b.tvIdentityTestStatus.text = status
                        return@launch
                    }
                }
                b.tvIdentityTestStatus.text = uiText(this@DeviceCompatibilityActivity, R.string.identity_auto_find_none)
            }
        }
        b.btnDeviceBack.setOnClickListener { finish() }
    }

    /**
     * Shared by save and reset. NetworkModule is told that this provider's identity changed, and
     * ServiceLocator.clear drops the objects built before.
     */
    private fun identityChanged() {
        NetworkModule.providerIdentityChanged(baseUrl)
        ServiceLocator.clear()
    }

    /** Asks the provider for its account (Xtream) or its portal page (Stalker) with [settings]. */
    private suspend fun test(settings: DeviceIdentitySettings): Pair<Boolean, String> {
        // The preset name is looked up first so both the result message and the failure message
        // can include it.
        val name = DeviceIdentityProfiles.find(this, settings.presetId).name
        return withContext(Dispatchers.IO) {
            // Any exception, including an unparsable URL or a network error, becomes false with a
            // failure message instead of propagating.
            runCatching {
                val account = ProviderAccountsStore.activeAccountNow(this@DeviceCompatibilityActivity)
                val base = (if (baseUrl.contains("://")) baseUrl else "http://$baseUrl").toHttpUrlOrNull() ?: error(baseUrl)
                // Stalker accounts are tested against the base URL itself. Xtream accounts are
                // tested against /player_api.php, which replaces any path in the base URL, with
                // the stored user name and password as query parameters. Without an account, empty
                // credentials are sent.
                val url = if (account?.isStalker == true) base else base.newBuilder("/player_api.php")!!
                    .addQueryParameter("username", account?.username.orEmpty())
                    .addQueryParameter("password", account?.password.orEmpty()).build()
                // The client is built from the given settings, not the saved ones. Only a 2xx
                // status counts as success, and use closes the response.
                NetworkModule.testProviderOkHttp(this@DeviceCompatibilityActivity, baseUrl, settings)
                    .newCall(Request.Builder().url(url).build()).execute().use { response ->
                        response.isSuccessful to uiText(this@DeviceCompatibilityActivity, R.string.identity_test_result, name, response.code, response.message)
                    }
            }.getOrElse { false to uiText(this@DeviceCompatibilityActivity, R.string.identity_test_failed, name, it.message ?: it.javaClass.simpleName) }
        }
    }

    private fun fill(settings: DeviceIdentitySettings) {
        b.spIdentityCategory.setSelection(0)
        showPresets(DeviceIdentityProfiles.presets)
        b.spIdentityPreset.setSelection(shownPresets.indexOf(DeviceIdentityProfiles.find(this, settings.presetId)))
        // A stored value not in the list gives indexOf -1, which is clamped to position 0.
        b.spIdentityHttp.setSelection(HTTP_MODES.indexOf(settings.httpMode).coerceAtLeast(0))
        b.spIdentityTls.setSelection(TLS_MODES.indexOf(settings.tlsMode).coerceAtLeast(0))
        b.spIdentityEncoding.setSelection(ENCODINGS.indexOf(settings.acceptEncoding).coerceAtLeast(0))
        b.etIdentityUserAgent.setText(settings.userAgent)
        b.etIdentityAccept.setText(settings.accept)
        b.etIdentityLanguage.setText(settings.acceptLanguage)
        b.etIdentityReferer.setText(settings.referer)
        b.etIdentityOrigin.setText(settings.origin)
        b.etIdentityCustomHeaders.setText(settings.customHeaders)
        b.etIdentityAllowedHosts.setText(settings.allowedHosts)
        b.cbIdentityRedirects.isChecked = settings.followRedirects
    }

    /**
     * Falls back to the default preset id when no preset is selected. Positions are clamped to 0
     * because a spinner reports -1 when nothing is selected.
     */
    private fun form() = DeviceIdentitySettings(
        presetId = shownPresets.getOrNull(b.spIdentityPreset.selectedItemPosition)?.id ?: DeviceIdentityProfiles.DEFAULT_PRESET_ID,
        userAgent = b.etIdentityUserAgent.text.toString().trim(),
        accept = b.etIdentityAccept.text.toString().trim(),
        acceptLanguage = b.etIdentityLanguage.text.toString().trim(),
        acceptEncoding = ENCODINGS[b.spIdentityEncoding.selectedItemPosition.coerceAtLeast(0)],
        origin = b.etIdentityOrigin.text.toString().trim(),
        referer = b.etIdentityReferer.text.toString().trim(),
        customHeaders = b.etIdentityCustomHeaders.text.toString(),
        allowedHosts = b.etIdentityAllowedHosts.text.toString().trim(),
        httpMode = HTTP_MODES[b.spIdentityHttp.selectedItemPosition.coerceAtLeast(0)],
        tlsMode = TLS_MODES[b.spIdentityTls.selectedItemPosition.coerceAtLeast(0)],
        followRedirects = b.cbIdentityRedirects.isChecked,
    )

    private fun showPresets(presets: List<DeviceIdentityPreset>) {
        // Set together with the adapter, because form and the category listener map spinner
        // positions through this list.
        shownPresets = presets
        fillSpinner(b.spIdentityPreset, presets.map { it.name })
    }

    private fun fillSpinner(spinner: Spinner, labels: List<String>) {
        spinner.adapter = ArrayAdapter(this, android.R.layout.simple_spinner_item, labels).apply {
            setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        }
    }

    private companion object {
        /**
         * Stored values in spinner order: position 1 of the HTTP spinner, "HTTP/1.1", is stored as
         * "http1".
         */
        val HTTP_MODES = listOf("auto", "http1")
        val TLS_MODES = listOf("auto", "tls12", "tls13")
        val ENCODINGS = listOf("", "identity", "gzip")
    }
}
