/*
 * Two-step remote contract: exchange a share id and secret for a receipt, then redeem that
 * receipt's id to get the package.
 */
package com.sysano.loader.data.share

import com.sysano.loader.data.network.RedeemedPrivatePackage
import com.sysano.loader.data.network.ShareOpenReceiptV1

interface PrivateShareRemote {
    suspend fun exchange(shareId: String, secret: String): ShareOpenReceiptV1
    suspend fun redeem(receiptId: String): RedeemedPrivatePackage
}
