/*
 * Holds a redeemed package's signature metadata and raw bytes, and hides both from toString.
 */
package com.sysano.loader.data.network

class RedeemedPrivatePackage(
    val packageId: String,
    val packageSchema: String,
    val sha256: String,
    val signature: String,
    val signatureAlgorithm: String,
    val signatureKeyId: String,
    val bytes: ByteArray,
) {
    val sizeBytes: Long get() = bytes.size.toLong()
    /**
     * Overwrites the bytes with zeros in place.
     */
    fun clear() = bytes.fill(0)
    override fun toString(): String = "RedeemedPrivatePackage(metadata=<redacted>, bytes=<redacted>)"
}
