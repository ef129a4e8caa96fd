/*
 * Pairs a PublishMediaInput with the name shown for it.
 */
package com.sysano.loader.data.market

import com.sysano.loader.data.network.PublishMediaInput

data class ImportedMarketMedia(
    val media: PublishMediaInput,
    val displayName: String,
)
