/*
 * Internal, non-serializable pair of a validation message and the path it refers to.
 */
package com.sysano.loader.data.network

internal data class SafeValidationIssue(
  val path: String,
  val message: String,
)
