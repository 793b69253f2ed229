package com.example.tviptv.cloud

data class CloudDeviceStatsResponse(
    val ok: Boolean = false,
)
