/*
 * Fills the info screen from three sources. Build constants and the package's own signature are
 * read synchronously in onViewCreated, and two coroutines handle the update check and the
 * heartbeat. Both coroutines re-read _b after suspending and drop their result if the view is
 * gone. The update check runs once on open and again on each button press.
 */
package com.example.tviptv.ui.screens

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.view.View
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.example.tviptv.BuildConfig
import com.example.tviptv.R
import com.example.tviptv.cloud.DevicePresenceManager
import com.example.tviptv.cloud.IptvCloudClient
import com.example.tviptv.cloud.IptvCloudConfig
import com.example.tviptv.databinding.FragmentInfoBinding
import com.example.tviptv.localization.uiText
import java.security.MessageDigest
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

/**
 * The Info section: version, whether the installed build is signed with the official certificate,
 * the cloud's app-update answer and the device statistics of the presence heartbeat. Panels the
 * cloud gives no data for stay hidden.
 */
class InfoFragment : Fragment(R.layout.fragment_info) {
    /**
     * Non-null only between onViewCreated and onDestroyView; the coroutines check it after every
     * suspension.
     */
    private var _b: FragmentInfoBinding? = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val b = FragmentInfoBinding.bind(view).also { _b = it }
        b.tvInfoVersion.text = uiText(R.string.info_version, BuildConfig.VERSION_NAME, BuildConfig.VERSION_CODE)
        val certificate = signingCertificateSha256(requireContext())
        // Hex case may differ, so the comparison ignores it; an unreadable certificate is null and
        // counts as unofficial.
        val official = certificate.equals(BuildConfig.DELTA_OFFICIAL_CERT_SHA256, ignoreCase = true)
        b.tvBuildAuthenticity.text = uiText(if (official) R.string.info_build_official else R.string.info_build_unofficial)
        b.tvBuildCertificate.text = uiText(R.string.info_certificate, certificate ?: "—")
        // No link or QR image for this panel exists in the app.
        b.telegramPanel.isVisible = false
        b.tvOnlineUsers.isVisible = false
        // checkForUpdate also returns at once when the cloud is disabled, so the panel and the
        // check stay in step.
        b.updatePanel.isVisible = IptvCloudConfig.ENABLED
        // Stays hidden until the heartbeat returns statistics.
        b.deviceStatsPanel.isVisible = false
        b.btnUpdate.setOnClickListener { checkForUpdate() }
        checkForUpdate()
        viewLifecycleOwner.lifecycleScope.launch {
            val stats = DevicePresenceManager.heartbeat(requireContext())
            val current = _b ?: return@launch
            current.deviceStatsPanel.isVisible = stats != null
            if (stats != null) current.tvInstalledDevices.text = uiText(R.string.info_installed_devices, stats.devices)
        }
    }

    private fun checkForUpdate() {
        if (!IptvCloudConfig.ENABLED) return
        val b = _b ?: return
        b.updateProgress.isVisible = true
        b.updateProgress.isIndeterminate = true
        viewLifecycleOwner.lifecycleScope.launch {
            val answer = try {
                IptvCloudClient.api(requireContext()).appUpdate(IptvCloudConfig.APP_KEY, BuildConfig.VERSION_CODE.toLong())
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                // Any other error becomes null and is shown as a failed check.
                null
            }
            val current = _b ?: return@launch
            current.updateProgress.isVisible = false
            current.tvUpdateStatus.text = when {
                answer == null || !answer.ok -> uiText(R.string.info_update_failed)
                // A missing version name shows as empty text.
                answer.updateAvailable -> uiText(R.string.info_update_available, answer.versionName.orEmpty(), answer.versionCode)
                else -> uiText(R.string.info_up_to_date)
            }
            current.tvUpdateNotes.text = answer?.notes.orEmpty()
            // Notes are hidden when absent or blank, and the text of an earlier check is cleared.
            current.tvUpdateNotes.isVisible = !answer?.notes.isNullOrBlank()
        }
    }

    override fun onDestroyView() {
        _b = null
        super.onDestroyView()
    }

    /** SHA-256 (hex) of the installed package's signing certificate, null when none is readable. */
    private fun signingCertificateSha256(context: Context): String? = runCatching {
        val pm = context.packageManager
        // API 28 and up read the APK's content signers; older releases fall back to the deprecated
        // signature list.
        val signatures = if (Build.VERSION.SDK_INT >= 28) {
            pm.getPackageInfo(context.packageName, PackageManager.GET_SIGNING_CERTIFICATES).signingInfo?.apkContentsSigners
        } else {
            @Suppress("DEPRECATION")
            pm.getPackageInfo(context.packageName, PackageManager.GET_SIGNATURES).signatures
        }
        // Only the first signer is hashed. Each digest byte becomes two lowercase hex digits (a
        // byte 0x0A gives 0a), giving 64 characters. Any exception in the lookup yields null
        // through runCatching.
        signatures?.firstOrNull()?.toByteArray()?.let { bytes ->
            MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
        }
    }.getOrNull()
}
