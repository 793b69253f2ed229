/*
 * Reply giving the device count; absent fields read as false and 0.
 */
package com.example.tviptv.cloud

data class CloudDeviceStatsResponse(
    val ok: Boolean = false,
    /** Installations that have sent a heartbeat. */
    val devices: Int = 0,
)
