/*
 * Update-check reply; absent JSON fields keep their defaults of false, 0 or null.
 */
package com.example.tviptv.cloud

data class CloudAppUpdateResponse(
    val ok: Boolean = false,
    val updateAvailable: Boolean = false,
    val versionCode: Long = 0L,
    val versionName: String? = null,
    val notes: String? = null,
)
