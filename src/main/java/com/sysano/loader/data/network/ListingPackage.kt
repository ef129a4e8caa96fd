/*
 * Describes a downloadable package by its hash, size and signature, and every field must be
 * present when decoding.
 */
package com.sysano.loader.data.network

import kotlinx.serialization.Serializable

@Serializable
data class ListingPackage(
    val schema: String,
    val downloadUrl: String,
    val sha256: String,
    val sizeBytes: Long,
    val signatureAlgorithm: String,
    val signature: String
)
