/*
 * Declares the network calls the library layer relies on: a cursor-paged v2 library fetch, the
 * older library endpoint, the current user, one listing, and setting like and saved flags.
 */
package com.sysano.loader.data.library

import com.sysano.loader.data.network.LibraryResponse
import com.sysano.loader.data.network.LibraryV2Response
import com.sysano.loader.data.network.MarketListing
import com.sysano.loader.data.network.MeResponse
import com.sysano.loader.data.network.SaveResponse

interface LibraryRemote {
    /**
     * A null cursor is passed through as is, and limit caps the page size sent to the server.
     */
    suspend fun v2(
        query: LibraryQuery,
        cursor: String?,
        limit: Int,
    ): LibraryV2Response
    suspend fun legacy(): LibraryResponse
    suspend fun me(): MeResponse
    suspend fun listing(id: String): MarketListing
    suspend fun setLike(id: String, value: Boolean): Boolean
    suspend fun setSaved(id: String, value: Boolean): SaveResponse
}
