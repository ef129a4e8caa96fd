/*
 * Declares the remote reads and writes for one listing's interaction state: fetching it, and
 * setting its like and saved flags.
 */
package com.sysano.loader.data.library

import com.sysano.loader.data.network.ListingInteractionState
import com.sysano.loader.data.network.SaveResponse

interface InteractionRemote {
    suspend fun state(listingId: String): ListingInteractionState
    /**
     * Returns only the resulting like flag, while setSaved returns the whole SaveResponse.
     */
    suspend fun setLike(listingId: String, value: Boolean): Boolean
    suspend fun setSaved(listingId: String, value: Boolean): SaveResponse
}
