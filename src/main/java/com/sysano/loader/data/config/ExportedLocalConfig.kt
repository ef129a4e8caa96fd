/*
 * Bundles a config summary with its JSON text, an optional JSON source summary and the media it
 * requires, which defaults to none.
 */
package com.sysano.loader.data.config

import kotlinx.serialization.json.JsonObject

data class ExportedLocalConfig(
    val summary: LocalConfigSummary,
    val json: String,
    val sourceSummary: JsonObject? = null,
    val requiredMedia: List<ExportedLocalMedia> = emptyList()
)
