package com.sysano.loader.data.release

import com.sysano.loader.data.network.ClosedBetaProductReleaseV1
import okhttp3.Response

/** Checks a beta download response against the signed release before its body is written. */
object BetaReleaseResponseValidator {
    private const val MAX_PAYLOAD_BYTES = 128L * 1024 * 1024

    fun validate(response: Response, asset: ClosedBetaProductReleaseV1) {
        val body = response.body ?: throw IllegalStateException("Beta release download has no body")
        // -1 means no length was sent; the writer still enforces the signed size.
        val declaredSize = body.contentLength()
        if (declaredSize > asset.sizeBytes || declaredSize > MAX_PAYLOAD_BYTES) {
            throw ReleaseVerificationException("Beta release response is larger than declared")
        }
    }
}
