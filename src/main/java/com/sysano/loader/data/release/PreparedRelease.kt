package com.sysano.loader.data.release

import java.io.File

/**
 * An overlay binary ready to install: [file] has passed the checks its [metadata] names, and
 * [cacheHit] tells whether it came from the local cache rather than a download or copy.
 */
data class PreparedRelease(
    val version: String,
    val file: File,
    val metadata: ReleaseMetadata,
    val cacheHit: Boolean,
)
