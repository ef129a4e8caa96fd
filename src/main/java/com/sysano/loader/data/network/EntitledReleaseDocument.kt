/*
 * Holds a typed release manifest together with a raw JSON object, so both forms travel together.
 */
package com.sysano.loader.data.network

import kotlinx.serialization.json.JsonObject

data class EntitledReleaseDocument(
    val value: EntitledReleaseManifestV1,
    val raw: JsonObject
)
