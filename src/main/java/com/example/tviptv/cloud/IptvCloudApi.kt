/*
 * Declares the cloud service's Retrofit endpoints as suspend functions, each of which sends the
 * app key in the X-App-Key header. POST calls carry a request object as the body. GET calls pass
 * identifiers through path segments and options through query parameters, with Kotlin defaults
 * filling limits, offsets and the profile. Responses are decoded by the converter the Retrofit
 * instance is built with, and a non-2xx status makes the call throw instead of returning a value.
 */
package com.example.tviptv.cloud

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

interface IptvCloudApi {
    @POST("media/resolve")
    suspend fun resolveMedia(
        @Header("X-App-Key") appKey: String,
        @Body body: CloudMediaResolveRequest,
    ): CloudMediaResolveResponse

    @POST("media/resolve-batch")
    suspend fun resolveMediaBatch(
        @Header("X-App-Key") appKey: String,
        @Body body: CloudMediaResolveBatchRequest,
    ): CloudMediaResolveBatchResponse

    @POST("subtitles/search")
    suspend fun searchSubtitles(
        @Header("X-App-Key") appKey: String,
        @Body body: CloudSubtitleSearchRequest,
    ): CloudSubtitleSearchResponse

    @POST("catalog/sync")
    suspend fun syncCatalog(
        @Header("X-App-Key") appKey: String,
        @Body body: CloudCatalogSyncRequest,
    ): CloudCatalogSyncResponse

    @POST("catalog/sync/delta")
    suspend fun syncCatalogDelta(
        @Header("X-App-Key") appKey: String,
        @Body body: CloudCatalogDeltaRequest,
    ): CloudCatalogDeltaResponse

    /**
     * Retrofit URL-encodes path values such as jobId before they replace the placeholder.
     */
    @GET("catalog/sync/{jobId}")
    suspend fun catalogJob(
        @Header("X-App-Key") appKey: String,
        @Path("jobId") jobId: String,
    ): CloudCatalogJobResponse

    /**
     * When callers omit profileId, the request sends the literal value default.
     */
    @GET("catalog/state")
    suspend fun catalogState(
        @Header("X-App-Key") appKey: String,
        @Query("mediaType") mediaType: String,
        @Query("profileId") profileId: String = "default",
    ): CloudCatalogStateResponse

    @GET("catalog/index/{mediaType}")
    suspend fun catalogIndex(
        @Header("X-App-Key") appKey: String,
        @Path("mediaType") mediaType: String,
        @Query("profileId") profileId: String = "default",
    ): CloudCatalogIndexResponse

    /**
     * Paging uses offset and limit, 500 rows per page by default; because q defaults to an empty
     * string rather than null, it is still sent, with an empty value.
     */
    @GET("catalog/items")
    suspend fun catalogItems(
        @Header("X-App-Key") appKey: String,
        @Query("mediaType") mediaType: String,
        @Query("limit") limit: Int = 500,
        @Query("offset") offset: Int = 0,
        @Query("q") query: String = "",
    ): CloudCatalogItemsResponse

    @GET("catalog/items/{id}/subtitles")
    suspend fun catalogSubtitles(
        @Header("X-App-Key") appKey: String,
        @Path("id") id: String,
    ): CloudSubtitleListResponse

    @GET("discovery/manifest")
    suspend fun discoveryManifest(
        @Header("X-App-Key") appKey: String,
    ): CloudDiscoveryManifestResponse

    /**
     * Takes the same parameters and returns the same response type as tmdbRail below, but under
     * the discovery prefix instead of catalog.
     */
    @GET("discovery/rails/{mediaType}/{railKey}")
    suspend fun discoveryRail(
        @Header("X-App-Key") appKey: String,
        @Path("mediaType") mediaType: String,
        @Path("railKey") railKey: String,
        @Query("limit") limit: Int = 200,
    ): CloudRailResponse

    @GET("discovery/bootstrap")
    suspend fun discoveryBootstrap(
        @Header("X-App-Key") appKey: String,
        @Query("limitPerRail") limitPerRail: Int = 200,
    ): CloudDiscoveryBootstrapResponse

    @GET("catalog/rails/{mediaType}/{railKey}")
    suspend fun tmdbRail(
        @Header("X-App-Key") appKey: String,
        @Path("mediaType") mediaType: String,
        @Path("railKey") railKey: String,
        @Query("limit") limit: Int = 200,
    ): CloudRailResponse

    /**
     * The default no-cache, no-store header asks HTTP caches neither to answer from nor to keep a
     * stored copy, so each update check is made against the caller's current version code.
     */
    @GET("app/update")
    suspend fun appUpdate(
        @Header("X-App-Key") appKey: String,
        @Query("currentVersionCode") currentVersionCode: Long,
        @Header("Cache-Control") cacheControl: String = "no-cache, no-store",
    ): CloudAppUpdateResponse

    /**
     * DevicePresenceManager calls this and keeps the returned stats as its new cache only when
     * their ok flag is set.
     */
    @POST("devices/heartbeat")
    suspend fun deviceHeartbeat(
        @Header("X-App-Key") appKey: String,
        @Body body: CloudDeviceHeartbeatRequest,
    ): CloudDeviceStatsResponse

    @GET("devices/stats")
    suspend fun deviceStats(
        @Header("X-App-Key") appKey: String,
        @Header("Cache-Control") cacheControl: String = "no-cache, no-store",
    ): CloudDeviceStatsResponse
}
