/*
 * Immutable data class holding one publish request: package JSON, optional source summary, listing
 * text, tags and class, media inputs (empty by default), and a required idempotency key.
 */
package com.sysano.loader.data.market

import com.sysano.loader.data.network.PublishMediaInput
import kotlinx.serialization.json.JsonObject

data class PublishDraft(
    val packageJson: String,
    val sourceSummary: JsonObject? = null,
    val title: String,
    val description: String,
    val tags: List<String>,
    val listingClass: String,
    val media: List<PublishMediaInput> = emptyList(),
    val idempotencyKey: String,
)
