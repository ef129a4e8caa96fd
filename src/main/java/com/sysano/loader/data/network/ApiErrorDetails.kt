/*
 * Serializable holder for validation issues; the list is empty when the field is absent.
 */
package com.sysano.loader.data.network

import kotlinx.serialization.Serializable

@Serializable
data class ApiErrorDetails(
    val issues: List<ApiValidationIssue> = emptyList(),
)
