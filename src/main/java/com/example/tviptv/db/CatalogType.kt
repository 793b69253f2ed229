package com.example.tviptv.db

/**
 * The three kinds of provider catalog; the name is stored in categories.type and used in meta keys.
 */
enum class CatalogType { LIVE, MOVIE, SERIES }
