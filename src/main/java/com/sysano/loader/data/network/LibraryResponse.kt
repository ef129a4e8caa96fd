/*
 * Serializable snapshot of one user's library, with revision, update time and LibraryEntry items.
 */
package com.sysano.loader.data.network

import kotlinx.serialization.Serializable

@Serializable
data class LibraryResponse(
    val schemaVersion: Int,
    val userId: String,
    val revision: Int,
    val entries: List<LibraryEntry>,
    val updatedAt: String
)
