/*
 * Kinds of library entries; LibraryItem.type carries one of these.
 */
package com.example.tviptv.library

enum class ContentType { MOVIE, SERIES, SERIES_EPISODE, LIVE }
