/*
 * Serializable save result: a saved flag and the resulting library revision number.
 */
package com.sysano.loader.data.network

import kotlinx.serialization.Serializable

@Serializable
data class SaveResponse(
    val saved: Boolean,
    val libraryRevision: Int,
)
