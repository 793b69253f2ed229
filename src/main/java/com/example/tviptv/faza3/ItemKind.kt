package com.example.tviptv.faza3

enum class ItemKind { MOVIE, EPISODE, TV, SERIES }
