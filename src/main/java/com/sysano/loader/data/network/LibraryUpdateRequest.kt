/*
 * Names a listing and an action; version and failureCode default to null when not given.
 */
package com.sysano.loader.data.network

import kotlinx.serialization.Serializable

@Serializable
data class LibraryUpdateRequest(
    val listingId: String,
    val action: String,
    val version: Int? = null,
    val failureCode: String? = null,
)
