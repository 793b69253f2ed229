package com.example.tviptv.subtitles

/**
 * A failed subtitle search or download; the message is shown to the user.
 */
class SubtitleServiceException(message: String, cause: Throwable? = null) : Exception(message, cause)
