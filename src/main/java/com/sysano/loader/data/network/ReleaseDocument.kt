/*
 * Pairs a release manifest with a raw JSON object.
 */
package com.sysano.loader.data.network

import kotlinx.serialization.json.JsonObject

data class ReleaseDocument(
    val manifest: ReleaseManifest,
    val raw: JsonObject,
)
