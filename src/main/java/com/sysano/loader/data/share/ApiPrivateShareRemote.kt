package com.sysano.loader.data.share

import com.sysano.loader.data.network.RedeemedPrivatePackage
import com.sysano.loader.data.network.ShareOpenReceiptV1
import com.sysano.loader.data.network.SysanoApi

/**
 * Thin adapter that forwards each call unchanged to SysanoApi, adding no retry or error
 * mapping.
 */
class ApiPrivateShareRemote(
    private val api: SysanoApi,
) : PrivateShareRemote {
    override suspend fun exchange(shareId: String, secret: String): ShareOpenReceiptV1 =
        api.exchangePrivateShare(shareId, secret)

    override suspend fun redeem(receiptId: String): RedeemedPrivatePackage =
        api.redeemPrivateShare(receiptId)
}
