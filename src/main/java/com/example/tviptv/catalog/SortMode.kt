package com.example.tviptv.catalog

/** Order of a paged catalog listing: by name, by most recently added, or newest year first. */
enum class SortMode { AZ, RECENT, YEAR_DESC }
