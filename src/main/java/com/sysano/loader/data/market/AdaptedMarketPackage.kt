/*
 * Holds a package's raw bytes with its id, kind, sha256 string and assets, which default to empty.
 */
package com.sysano.loader.data.market

data class AdaptedMarketPackage(
    val packageId: String,
    val kind: String,
    val bytes: ByteArray,
    val sha256: String,
    val assets: List<BridgePackageAsset> = emptyList(),
)
