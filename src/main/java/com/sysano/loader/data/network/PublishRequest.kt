/*
 * Serializable body pairing a listing with an untyped JSON package, an optional source summary and
 * media entries.
 */
package com.sysano.loader.data.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/**
 * Because package is a Kotlin keyword, the property is backticked, and SerialName keeps its JSON
 * key as package.
 */
@Serializable
data class PublishRequest(
    val listing: PublishListingInput,
    @SerialName("package") val `package`: JsonElement,
    val sourceSummary: JsonObject? = null,
    val media: List<PublishMediaInput> = emptyList()
)
