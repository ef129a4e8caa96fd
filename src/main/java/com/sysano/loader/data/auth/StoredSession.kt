/*
 * Serializable session record; the profile and rotation ids default to null when missing from
 * stored data.
 */
package com.sysano.loader.data.auth

import kotlinx.serialization.Serializable

@Serializable
internal data class StoredSession(
  val refreshToken: String,
  val refreshTokenExpiresAt: String,
  val profileId: String? = null,
  val refreshRotationId: String? = null,
)
