package com.sysano.loader.data.network

import retrofit2.http.GET
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.QueryMap

interface PublicMarketApi {
    /**
     * Every argument is required, so an empty string is still sent as an empty parameter, such as
     * "q=". Only limit and cursor can be omitted: limit then sends 24, and a null cursor is left out.
     */
    @GET("v1/listings")
    suspend fun listings(
        @Query("q") search: String,
        @Query("type") type: String,
        @Query("class") listingClass: String,
        @Query("rarity") rarity: String,
        @Query("tags") tags: String,
        @Query("sort") sort: String,
        @Query("limit") limit: Int = 24,
        @Query("cursor") cursor: String? = null
    ): ListingsResponse

    /**
     * Each map entry becomes one query parameter, with the key used as given. An empty map sends
     * no filters.
     */
    @GET("v2/listings")
    suspend fun listingsV2(@QueryMap options: Map<String, String>): ListingsV2Response

    @GET("v2/listings/suggestions")
    suspend fun suggestionsV2(@QueryMap options: Map<String, String>): MarketSuggestionsResponse

    @GET("v2/listings/facets")
    suspend fun facetsV2(@QueryMap options: Map<String, String>): MarketFacetsResponse

    @GET("v1/listings/{id}")
    suspend fun listing(@Path("id") id: String): ListingDetailResponse

    @GET("v1/listings/{id}/composition")
    suspend fun composition(@Path("id") id: String): ListingComposition

    @GET("v1/profiles")
    suspend fun profiles(
        @Query("q") search: String,
        @Query("limit") limit: Int = 20
    ): ProfilesResponse

    @GET("v1/profiles/{id}")
    suspend fun profileV1(@Path("id") id: String): PublicProfileResponse

    /**
     * Both profile versions decode into the same response type.
     */
    @GET("v2/profiles/{id}")
    suspend fun profileV2(@Path("id") id: String): PublicProfileResponse
}
