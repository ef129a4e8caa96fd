/*
 * Implements LibraryRemote by delegating every member to the single SysanoApi held from the
 * constructor. Nothing here keeps state, caches or catches errors, so any exception thrown by an
 * API call reaches the caller unchanged.
 */
package com.sysano.loader.data.library

import com.sysano.loader.data.network.LibraryResponse
import com.sysano.loader.data.network.LibraryV2Response
import com.sysano.loader.data.network.MarketListing
import com.sysano.loader.data.network.MeResponse
import com.sysano.loader.data.network.SaveResponse
import com.sysano.loader.data.network.SysanoApi

/**
 * Each call forwards to SysanoApi unchanged; setLike alone reduces the response to one field.
 */
class ApiLibraryRemote(private val api: SysanoApi): LibraryRemote {
    /**
     * The query is flattened into positional arguments, with section and sort sent as their
     * apiValue strings. normalized() is not applied here, so any trimming or kind filtering must
     * happen before this call.
     */
    override suspend fun v2(query: LibraryQuery, cursor: String?, limit: Int): LibraryV2Response = api.getLibraryV2(
        query.section.apiValue,
        query.kind,
        query.search,
        query.sort.apiValue,
        cursor,
        limit,
    )

    override suspend fun legacy(): LibraryResponse = api.getLibrary()

    override suspend fun me(): MeResponse = api.getMe()

    /**
     * The listing comes from the endpoint scoped to the current user rather than a plain listing
     * lookup.
     */
    override suspend fun listing(id: String): MarketListing = api.getListingForCurrentUser(id)

    override suspend fun setLike(id: String, value: Boolean): Boolean = api.setLike(id, value).liked

    override suspend fun setSaved(
        id: String,
        value: Boolean,
    ): SaveResponse = api.setSaved(id, value)

}
