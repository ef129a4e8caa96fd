/*
 * Holds a list of config summaries, flags for bridge availability and cache origin, and an
 * optional message.
 */
package com.sysano.loader.data.config

data class LocalConfigCatalog(
    val items: List<LocalConfigSummary>,
    val bridgeAvailable: Boolean,
    val fromCache: Boolean,
    val message: String? = null
)
