/*
 * Holds the result of an overlay readiness check; factories fill in the flags and fields for each
 * of the three outcomes.
 */
package com.sysano.loader.launch

internal data class OverlayReadinessResult(
    val ready: Boolean,
    val stoppedByUser: Boolean,
    val errorCode: String,
    val details: String,
) {
    companion object {
        /**
         * Empty errorCode and details mark success.
         */
        fun ready() = OverlayReadinessResult(
            ready = true,
            stoppedByUser = false,
            errorCode = "",
            details = ""
        )

        /**
         * A user stop is not a failure, so errorCode stays empty and only the flag distinguishes
         * it.
         */
        fun stoppedByUser(details: String) = OverlayReadinessResult(
            ready = false,
            stoppedByUser = true,
            errorCode = "",
            details = details
        )

        fun failure(errorCode: String, details: String) = OverlayReadinessResult(
            ready = false,
            stoppedByUser = false,
            errorCode = errorCode,
            details = details
        )
    }
}
