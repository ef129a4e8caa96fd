/*
 * Pairs a package held as a JSON element with an optional JSON object summary of its source.
 */
package com.sysano.loader.data.market

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

data class AdaptedPublishPackage(
    val packageElement: JsonElement,
    val sourceSummary: JsonObject?,
)
