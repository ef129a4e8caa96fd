/*
 * Single-method check on a redeemed package; it returns nothing, so failure must be signalled by
 * throwing.
 */
package com.sysano.loader.data.share

import com.sysano.loader.data.network.RedeemedPrivatePackage

fun interface PrivatePackageAuthenticityVerifier {
    fun verify(value: RedeemedPrivatePackage)
}
