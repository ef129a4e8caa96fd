/*
 * Serializable pending-authorization record; its expiry is kept as plain text, not a parsed time.
 */
package com.sysano.loader.data.auth

import kotlinx.serialization.Serializable

@Serializable
internal data class PendingAuth(
  val state: String,
  val verifier: String,
  val expiresAt: String,
)
