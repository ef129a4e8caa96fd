/*
 * Serializable validation issue; every field defaults to empty when absent.
 */
package com.sysano.loader.data.network

import kotlinx.serialization.Serializable

@Serializable
data class ApiValidationIssue(
    val path: String = "",
    val code: String = "",
    val message: String = "",
)
