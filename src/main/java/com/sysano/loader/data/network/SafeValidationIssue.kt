package com.sysano.loader.data.network

private data class SafeValidationIssue(
  val path: String,
  val message: String,
)
