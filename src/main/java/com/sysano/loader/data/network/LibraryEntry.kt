/*
 * Serializable record of one saved listing version and its install state; installedAt and
 * failureCode may be absent when decoding.
 */
package com.sysano.loader.data.network

import kotlinx.serialization.Serializable

@Serializable
data class LibraryEntry(
    val listingId: String,
    val version: Int,
    val savedAt: String,
    val installStatus: String,
    val installedAt: String? = null,
    val failureCode: String? = null
)
