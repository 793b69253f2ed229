package com.example.tviptv.cloud

data class CloudAppUpdateResponse(
    val ok: Boolean = false,
)
