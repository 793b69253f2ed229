/*
 * Manifest reply that reuses CloudDiscoveryRails; version and rails are null when absent.
 */
package com.example.tviptv.cloud

data class CloudDiscoveryManifestResponse(
    val ok: Boolean = false,
    val version: String? = null,
    val rails: CloudDiscoveryRails? = null,
)
