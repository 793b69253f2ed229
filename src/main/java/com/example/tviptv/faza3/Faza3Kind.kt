package com.example.tviptv.faza3

enum class Faza3Kind { MOVIE, EPISODE, TV, SERIES }
