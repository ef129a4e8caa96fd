/*
 * Serializable response pairing the accepted run with its summary, each carrying its own schema
 * version.
 */
package com.sysano.loader.data.network

import kotlinx.serialization.Serializable

@Serializable
data class RuntimeRunResponseV1(
  val schemaVersion: Int,
  val run: RuntimeAcceptedRunV1,
  val summary: RuntimeSummaryV1,
)
