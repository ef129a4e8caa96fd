/*
 * Serializable summary record for a local config.
 */
package com.sysano.loader.data.config

import kotlinx.serialization.Serializable

/**
 * When decoding, only id, kind, name and schemaVersion are required; the other fields fall back to
 * their defaults.
 */
@Serializable
data class LocalConfigSummary(
    val id: String,
    val kind: String,
    val name: String,
    val schemaVersion: Int,
    val replacementCount: Int? = null,
    val hasBackground: Boolean = false,
    val updatedAt: String = "",
)
