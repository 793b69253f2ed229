/*
 * Declares the suspending contract for a content source: checking itself, listing live, movie and
 * series categories and items, turning ids into playback URLs, and fetching short guide listings,
 * all typed with the xtream models.
 */
package com.example.tviptv.provider

import com.example.tviptv.xtream.Category
import com.example.tviptv.xtream.EpgListing
import com.example.tviptv.xtream.SeriesInfoResponse
import com.example.tviptv.xtream.SeriesItem
import com.example.tviptv.xtream.StreamItem

interface ContentProviderRepository {
    suspend fun validate(): Boolean
    suspend fun liveCategories(): List<Category>
    suspend fun liveStreams(categoryId: String?): List<StreamItem>
    suspend fun liveStreamsAll(): List<StreamItem>
    suspend fun liveUrl(streamId: Long): String
    suspend fun vodCategories(): List<Category>
    suspend fun vodStreams(categoryId: String?): List<StreamItem>
    suspend fun vodStreamsAll(): List<StreamItem>
    /**
     * Kotlin forbids overrides from restating this default, so a call that omits extHint passes
     * null.
     */
    suspend fun movieUrl(streamId: Long, extHint: String? = null): String
    suspend fun seriesCategories(): List<Category>
    suspend fun series(categoryId: String?): List<SeriesItem>
    suspend fun seriesAll(): List<SeriesItem>
    suspend fun seriesInfo(seriesId: Long): SeriesInfoResponse
    suspend fun seriesEpisodeUrl(streamId: Long): String
    /**
     * The default lives here, so a call through this interface that omits limit passes 12.
     */
    suspend fun shortEpg(streamId: Long, limit: Int = 12): List<EpgListing>
}
