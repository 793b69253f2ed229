/*
 * Collects an Xtream server URL, user and password, rejects blank fields and disallowed address
 * schemes, then saves and validates the account in a coroutine. The shared steps are extensions on
 * ResponsiveTvActivity and can run on any such screen. The account is stored and activated first.
 * The provider-bound caches are rebuilt and the provider is asked to validate it. A refusal rolls
 * the account list back and shows the reason. Acceptance cancels old session work, may start the
 * cloud catalog sync, and opens setup or Home in a fresh task.
 */
package com.example.tviptv.ui

import android.content.Intent
import android.os.Bundle
import androidx.lifecycle.lifecycleScope
import com.example.tviptv.AppPrefs
import com.example.tviptv.R
import com.example.tviptv.ServiceLocator
import com.example.tviptv.cloud.CloudCatalogSyncer
import com.example.tviptv.databinding.ActivityLoginBinding
import com.example.tviptv.localization.uiText
import com.example.tviptv.net.NetworkModule
import com.example.tviptv.providers.ProviderAccountsStore
import com.example.tviptv.providers.ProviderType
import com.example.tviptv.sync.SyncScheduler
import com.example.tviptv.ui.tv.StartupCategorySetupActivity
import com.example.tviptv.ui.util.DeltaToast
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/** Xtream Codes login: server URL, user and password; "add_provider" adds an account. */
class LoginActivity : ResponsiveTvActivity() {
    private lateinit var binding: ActivityLoginBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityLoginBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // When true, the new account is added next to the existing ones; when false (the default),
        // it replaces the active account.
        val addProvider = intent.getBooleanExtra("add_provider", false)
        binding.btnSavedProviders.setOnClickListener {
            startActivity(Intent(this, ProviderAccountsActivity::class.java))
        }
        binding.btnSave.setOnClickListener {
            val url = binding.etBaseUrl.text?.toString()?.trim().orEmpty()
            val user = binding.etUser.text?.toString()?.trim().orEmpty()
            // The password is not trimmed, unlike the URL and user, so leading or trailing spaces
            // in it are kept.
            val pass = binding.etPass.text?.toString().orEmpty()
            if (url.isEmpty() || user.isEmpty() || pass.isEmpty()) {
                DeltaToast.show(this, uiText(this, R.string.login_fields_required))
                return@setOnClickListener
            }
            if (!addressAllowed(url, binding.cbAllowInsecureHttp.isChecked)) return@setOnClickListener
            // Save stays disabled while the login coroutine runs, so a second press cannot start a
            // parallel save. It is enabled again only after saveProviderLogin returns, which
            // happens on a refusal or after the next screen was started.
            binding.btnSave.isEnabled = false
            lifecycleScope.launch {
                saveProviderLogin(ProviderType.XTREAM, url, user, pass, replaceActive = !addProvider)
                binding.btnSave.isEnabled = true
            }
        }
        // The focus request is posted, so it runs after the view is attached and laid out.
        binding.etBaseUrl.post { binding.etBaseUrl.requestFocus() }
    }
}

/** http:// only with "Allow insecure HTTP" ticked; any other address must be https://. */
internal fun ResponsiveTvActivity.addressAllowed(url: String, allowInsecureHttp: Boolean): Boolean {
    val lower = url.lowercase()
    val message = when {
        lower.startsWith("https://") -> return true
        lower.startsWith("http://") -> if (allowInsecureHttp) return true else R.string.login_insecure_http_required
        else -> R.string.login_invalid_url
    }
    DeltaToast.show(this, uiText(this, message))
    return false
}

/**
 * Saves the account as the active provider and asks the provider to accept it; a refusal puts the
 * previous accounts back and stays on the screen with a message. Accepted: the provider-bound
 * caches and session work are reset and the app goes on like the launcher.
 */
internal suspend fun ResponsiveTvActivity.saveProviderLogin(
    type: ProviderType,
    url: String,
    user: String,
    pass: String,
    replaceActive: Boolean,
) {
    val before = ProviderAccountsStore.accountsNow(this)
    val previous = ProviderAccountsStore.activeAccountNow(this)
    // The account must be active before validation, because the repository is built from its
    // credentials. Caches are reset so validation uses clients made for this account and not the
    // previous one.
    val activation = ProviderAccountsStore.saveAndActivate(this, type, url, user, pass, replaceActive = replaceActive)
    resetProviderCaches()
    val creds = activation.account.credentials()
    // CancellationException is rethrown so cancelling the coroutine still cancels it; any other
    // failure from validate becomes a failed Result instead of crashing the screen.
    val result = try {
        Result.success(ServiceLocator.getXtreamRepository(this, creds).validate())
    } catch (e: CancellationException) {
        throw e
    } catch (t: Throwable) {
        Result.failure(t)
    }
    if (result.isFailure) {
        // Rollback: a newly created account is removed; an existing one gets the fields it had in
        // the before list written back. Either way, the account active before this call is
        // reactivated afterwards.
        if (activation.isNew) {
            ProviderAccountsStore.remove(this, activation.account.id)
        } else {
            before.firstOrNull { it.id == activation.account.id }?.let { old ->
                ProviderAccountsStore.activate(this, old.id)
                ProviderAccountsStore.saveAndActivate(this, old.providerType, old.baseUrl, old.username, old.password, replaceActive = true)
            }
        }
        ProviderAccountsStore.activate(this, previous?.id)
        // Caches are reset again so nothing built for the refused account stays in use.
        resetProviderCaches()
        // If the exception has no message, a generic localized error text is used as the reason.
        val reason = result.exceptionOrNull()?.message ?: uiText(this, R.string.runtime_unknown_error_af6321ca)
        DeltaToast.show(this, uiText(this, R.string.login_failed, reason), longDuration = true)
        return
    }
    // Session work is cancelled only after a successful validation, and the cloud catalog sync
    // starts only for Xtream accounts.
    SyncScheduler.cancelProviderSessionWork(this)
    if (type == ProviderType.XTREAM) CloudCatalogSyncer.startAfterXtreamSave(this, creds)
    openAfterLogin()
}

/** Drops the clients and repositories built for the previous provider. */
internal fun resetProviderCaches() {
    ServiceLocator.clear()
    NetworkModule.reset()
}

/** Startup category setup on the first login, Home after it; the login screens are closed. */
internal suspend fun ResponsiveTvActivity.openAfterLogin() {
    // If reading the setup flag throws, setup counts as done and Home opens.
    val setupDone = runCatching { AppPrefs.mediaCategorySetupDoneFlow(this).first() }.getOrDefault(true)
    val next = if (setupDone) {
        Intent(this, HomeActivity::class.java)
    } else {
        Intent(this, StartupCategorySetupActivity::class.java).putExtra("extra_setup_mode", true)
    }
    // NEW_TASK with CLEAR_TASK empties the back stack, so Back cannot return to the login screens.
    startActivity(next.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
    finish()
}
