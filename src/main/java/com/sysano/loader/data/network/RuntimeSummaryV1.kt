/*
 * Serializable run summary holding total seconds, a confirmedAt timestamp kept as raw text, and
 * platform data.
 */
package com.sysano.loader.data.network

import kotlinx.serialization.Serializable

@Serializable
data class RuntimeSummaryV1(
  val schemaVersion: Int,
  val totalSeconds: Long,
  val confirmedAt: String,
  val platforms: RuntimePlatformsV1,
)
