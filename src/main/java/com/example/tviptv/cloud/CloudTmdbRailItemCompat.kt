package com.example.tviptv.cloud

/** Legacy call sites; prefer [CloudDiscoveryItem]. */
typealias CloudTmdbRailItem = CloudDiscoveryItem
