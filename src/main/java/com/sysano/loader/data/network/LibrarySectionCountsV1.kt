/*
 * Carries per-section item counts decoded with kotlinx.serialization; any count missing from the
 * input decodes as zero.
 */
package com.sysano.loader.data.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The serialized key private is read into privateItems.
 */
@Serializable
data class LibrarySectionCountsV1(
    val all: Int = 0,
    val saved: Int = 0,
    val liked: Int = 0,
    val published: Int = 0,
    @SerialName("private")
    val privateItems: Int = 0,
    val recent: Int = 0,
    val updates: Int = 0,
    val attention: Int = 0,
)
