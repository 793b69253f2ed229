/*
 * Reply of one rail; items is an empty list when the field is absent.
 */
package com.example.tviptv.cloud

data class CloudRailResponse(
    val ok: Boolean = false,
    val items: List<CloudRailItem> = emptyList(),
)
