package com.example.tviptv.subtitles

/** A subtitle search or download failed; the message is shown to the user. */
class SubtitleServiceException(message: String, cause: Throwable? = null) : Exception(message, cause)
