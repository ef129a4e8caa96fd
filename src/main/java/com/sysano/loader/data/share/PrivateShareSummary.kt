/*
 * Card text and tags shown for a private package.
 */
package com.sysano.loader.data.share

data class PrivateShareSummary(
    val type: String,
    val title: String,
    val description: String,
    val tags: List<String>,
)
