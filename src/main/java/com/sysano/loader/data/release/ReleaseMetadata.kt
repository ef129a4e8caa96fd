package com.sysano.loader.data.release

import com.sysano.loader.data.network.ClosedBetaProductReleaseV1
import com.sysano.loader.data.network.ReleaseAsset

/** The signed description a [PreparedRelease] is verified against, one kind per source. */
sealed interface ReleaseMetadata

/** A stable release from the public manifest. */
data class PublicReleaseMetadata(
    val schemaVersion: Int,
    val signingKeyId: String,
    val asset: ReleaseAsset,
) : ReleaseMetadata

/** A Closed Beta release from the entitled manifest. */
data class ClosedBetaReleaseMetadata(
    val manifestId: String,
    val signingKeyId: String,
    val asset: ClosedBetaProductReleaseV1,
) : ReleaseMetadata

/** The overlay bundled with a tester build, checked against the build's pins. */
class BundledTesterReleaseMetadata(
    val pins: BundledTesterOverlayPins,
    val manifestBytes: ByteArray,
) : ReleaseMetadata
