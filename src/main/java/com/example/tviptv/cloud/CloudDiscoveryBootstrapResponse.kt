/*
 * Discovery bootstrap reply as nested types: a manifest version and rails split into movie and
 * series lists, each a bundle of key, count and items; absent fields take the defaults shown.
 */
package com.example.tviptv.cloud

/**
 * Reply of discovery/bootstrap: every rail of both media types with its items.
 */
data class CloudDiscoveryBootstrapResponse(
    val ok: Boolean = false,
    val manifest: CloudDiscoveryManifest? = null,
    val rails: CloudDiscoveryRails? = null,
)

data class CloudDiscoveryManifest(
    val version: String? = null,
)

data class CloudDiscoveryRails(
    val movie: List<CloudDiscoveryRailBundle> = emptyList(),
    val series: List<CloudDiscoveryRailBundle> = emptyList(),
)

/**
 * One rail. The manifest gives key and count only; the bootstrap gives the items.
 */
data class CloudDiscoveryRailBundle(
    val key: String = "",
    val count: Int = 0,
    val items: List<CloudRailItem> = emptyList(),
)

/**
 * Another name for CloudRailItem, not a separate type.
 */
typealias CloudDiscoveryItem = CloudRailItem
