package com.sysano.loader.data.release

import com.sysano.loader.BuildConfig

/** What a tester build pins about its bundled overlay; the defaults are the build's own pins. */
data class BundledTesterOverlayPins(
    val version: String = BuildConfig.TESTER_OVERLAY_VERSION,
    val sha256: String = BuildConfig.TESTER_OVERLAY_SHA256,
    val manifestSha256: String = BuildConfig.TESTER_OVERLAY_MANIFEST_SHA256,
    val sizeBytes: Long = BuildConfig.TESTER_OVERLAY_SIZE_BYTES,
    val publicKeyB64: String = BuildConfig.TESTER_OVERLAY_PUBLIC_KEY_B64,
)
