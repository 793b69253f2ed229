/*
 * Wraps one ExoPlayer instance for remote or local streams, building its renderers from the stored
 * decoder mode and its HTTP loads from the shared playback OkHttp client. Both play and
 * applyExternalSrt first normalise the URL with sanitizeUrl, then set that URL's request headers
 * on the shared HTTP factory, build a MediaItem and prepare it. Callers must call release when
 * done, and the player must not be used after that.
 */
package com.example.tviptv.player

import android.content.Context
import android.net.Uri
import android.util.Log
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.okhttp.OkHttpDataSource
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.upstream.DefaultLoadErrorHandlingPolicy
import com.example.tviptv.net.NetworkModule
import com.example.tviptv.security.SensitiveDataRedactor

class PlayerManager(private val context: Context) {

    companion object {
        private const val TAG = "PlayerManager"
    }

    // HTTP data source backed by the playback OkHttp client from NetworkModule;
    // request headers are set per URL before each playback.
    private val httpFactory = OkHttpDataSource.Factory(
        NetworkModule.playbackOkHttp(context.applicationContext)
    )

    /**
     * Renderer setup is read once here from PlayerRuntimeSettings, so a changed decoder mode only
     * takes effect for PlayerManager instances created afterwards.
     */
    val player: ExoPlayer = ExoPlayer.Builder(context)
        .setRenderersFactory(
            PlayerRuntimeSettings.applyTo(
                DefaultRenderersFactory(context),
                PlayerRuntimeSettings.decoderMode(context),
            )
        )
        .setMediaSourceFactory(
            DefaultMediaSourceFactory(DefaultDataSource.Factory(context, httpFactory))
                .setLoadErrorHandlingPolicy(DefaultLoadErrorHandlingPolicy())
        )
        .build().apply {
            // Errors are only logged with their code name; nothing in this class retries or
            // reports them back to the caller.
            addListener(object : Player.Listener {
                override fun onPlayerError(error: PlaybackException) {
                    Log.e(TAG, "Player error: ${error.errorCodeName}", error)
                }
            })
        }

    /**
     * @param startPositionMs if non-null and > 0 the player will seek to this position after
     *        the media is prepared.
     */
    fun play(url: String, startPositionMs: Long? = null) {
        // Null means the URL is blank or uses a scheme other than http, https, file or content;
        // the method then returns and the current item keeps playing.
        val safeUrl = sanitizeUrl(url)
        if (safeUrl == null) {
            Log.e(TAG, "Refusing to play malformed url: '${SensitiveDataRedactor.redact(url)}'")
            return
        }
        // Headers are set before setMediaItem and prepare so the loads for this item carry the
        // headers chosen for safeUrl; the factory is shared, so each call replaces the previous
        // URL's headers.
        httpFactory.setDefaultRequestProperties(
            NetworkModule.playbackHeaders(context.applicationContext, safeUrl)
        )
        val item = buildMediaItem(url = safeUrl, subtitleUri = null, subtitleLang = null, subtitleLabel = null)
        player.setMediaItem(item)
        player.prepare()
        // A null, zero or negative start position leaves the item at its default position.
        if (startPositionMs != null && startPositionMs > 0L) {
            player.seekTo(startPositionMs)
        }
        player.playWhenReady = true
    }

    /**
     * Re-prepare the current asset with an additional external SRT subtitle attached.
     * ExoPlayer only knows about subtitle sources declared as part of the MediaItem, so
     * attaching an external SRT requires a fresh setMediaItem call with the
     * SubtitleConfiguration wired in; the new item starts where the current one was.
     */
    fun applyExternalSrt(
        currentUrl: String,
        subtitleUri: android.net.Uri,
        lang: String,
        label: String,
    ) {
        val safeUrl = sanitizeUrl(currentUrl)
        if (safeUrl == null) {
            Log.e(TAG, "Refusing to apply subtitle: malformed currentUrl='${SensitiveDataRedactor.redact(currentUrl)}'")
            return
        }
        httpFactory.setDefaultRequestProperties(
            NetworkModule.playbackHeaders(context.applicationContext, safeUrl)
        )
        val item = buildMediaItem(
            url = safeUrl,
            subtitleUri = subtitleUri,
            subtitleLang = lang,
            subtitleLabel = label,
        )
        // currentPosition is read from the old item before it is replaced, so, for example, a film
        // at 754000 ms continues at 754000 ms with the subtitle instead of restarting at 0.
        player.setMediaItem(item, player.currentPosition)
        player.prepare()
        player.playWhenReady = true
    }

    private fun buildMediaItem(
        url: String,
        subtitleUri: android.net.Uri?,
        subtitleLang: String?,
        subtitleLabel: String?,
    ): MediaItem {
        val uri = Uri.parse(url)
        val urlLower = url.lowercase()

        val mimeType = when {
            urlLower.contains(".m3u8") -> MimeTypes.APPLICATION_M3U8
            urlLower.contains(".mpd") -> MimeTypes.APPLICATION_MPD
            urlLower.contains(".ism") || urlLower.contains(".isml") -> MimeTypes.APPLICATION_SS
            urlLower.contains(".mp4") -> MimeTypes.VIDEO_MP4
            urlLower.contains(".mkv") -> MimeTypes.VIDEO_MATROSKA
            urlLower.contains(".ts") -> MimeTypes.VIDEO_MP2T
            urlLower.contains(".avi") -> null
            else -> null
        }

        val builder = MediaItem.Builder().setUri(uri)
        if (mimeType != null) {
            builder.setMimeType(mimeType)
        }
        // The MediaItem is built fresh, so this single subtitle replaces any external subtitle the
        // previous item had; missing language and label fall back to "und" and "Subtitles".
        if (subtitleUri != null) {
            val sub = MediaItem.SubtitleConfiguration.Builder(subtitleUri)
                .setMimeType(MimeTypes.APPLICATION_SUBRIP) // .srt
                .setLanguage(subtitleLang ?: "und")
                .setSelectionFlags(C.SELECTION_FLAG_DEFAULT)
                .setLabel(subtitleLabel ?: "Subtitles")
                .build()
            builder.setSubtitleConfigurations(listOf(sub))
        }
        return builder.build()
    }

    private fun sanitizeUrl(raw: String): String? {
        val trimmed = raw.trim()
        if (trimmed.isEmpty()) return null
        // Local file / content URIs go through unchanged.
        if (trimmed.startsWith("file://") || trimmed.startsWith("content://")) return trimmed
        if (!trimmed.startsWith("http://") && !trimmed.startsWith("https://")) return null
        // Only spaces are escaped in remote URLs.
        return trimmed.replace(" ", "%20")
    }

    fun release() = player.release()
}
