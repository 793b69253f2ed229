/*
 * Body a device sends with its installation id and app version.
 */
package com.example.tviptv.cloud

data class CloudDeviceHeartbeatRequest(
    val installationId: String,
    val versionCode: Long,
    val versionName: String,
)
