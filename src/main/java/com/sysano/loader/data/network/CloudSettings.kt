/*
 * Serializable record of language, theme, accent, motion and sync preferences; absent fields
 * decode to their defaults.
 */
package com.sysano.loader.data.network

import kotlinx.serialization.Serializable

@Serializable
data class CloudSettings(
    val language: String = "ru",
    val theme: String = "obsidian",
    val accent: String = "#FF4FA3FF",
    val reducedMotion: Boolean = false,
    val autoSync: Boolean = true,
)
