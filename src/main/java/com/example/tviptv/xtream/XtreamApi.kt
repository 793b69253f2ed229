/*
 * Declares the Retrofit calls to the provider's player_api.php endpoint; each suspends and returns
 * the parsed body. Username and password travel as query parameters on every call. The action is
 * fixed in the path for every call except categories, which takes it as an argument.
 */
package com.example.tviptv.xtream

import retrofit2.http.GET
import retrofit2.http.Query

/**
 * The Xtream Codes player_api.php calls XtreamRepository makes. A null category_id is left out of
 * the query, which asks the provider for every category.
 */
interface XtreamApi {
    /**
     * The caller passes the action, so one method serves every category type.
     */
    @GET("player_api.php")
    suspend fun categories(
        @Query("username") user: String,
        @Query("password") pass: String,
        @Query("action") action: String,
    ): List<Category>

    @GET("player_api.php?action=get_live_streams")
    suspend fun liveStreams(
        @Query("username") user: String,
        @Query("password") pass: String,
        @Query("category_id") categoryId: String?,
    ): List<StreamItem>

    @GET("player_api.php?action=get_vod_streams")
    suspend fun vodStreams(
        @Query("username") user: String,
        @Query("password") pass: String,
        @Query("category_id") categoryId: String?,
    ): List<StreamItem>

    @GET("player_api.php?action=get_series")
    suspend fun series(
        @Query("username") user: String,
        @Query("password") pass: String,
        @Query("category_id") categoryId: String?,
    ): List<SeriesItem>

    @GET("player_api.php?action=get_series_info")
    suspend fun seriesInfo(
        @Query("username") user: String,
        @Query("password") pass: String,
        @Query("series_id") seriesId: Long,
    ): SeriesInfoResponse

    /**
     * limit caps how many EPG entries are requested for the stream.
     */
    @GET("player_api.php?action=get_short_epg")
    suspend fun shortEpg(
        @Query("username") user: String,
        @Query("password") pass: String,
        @Query("stream_id") streamId: Long,
        @Query("limit") limit: Int,
    ): ShortEpgResponse

    /**
     * The same action as liveStreams, but with no category_id parameter at all.
     */
    @GET("player_api.php?action=get_live_streams")
    suspend fun liveStreamsAll(@Query("username") user: String, @Query("password") pass: String): List<StreamItem>

    @GET("player_api.php?action=get_vod_streams")
    suspend fun vodStreamsAll(@Query("username") user: String, @Query("password") pass: String): List<StreamItem>

    @GET("player_api.php?action=get_series")
    suspend fun seriesAll(@Query("username") user: String, @Query("password") pass: String): List<SeriesItem>
}
