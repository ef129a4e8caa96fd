/*
 * Describes a listing to publish, serialized with listingClass under the JSON key "class", since
 * class is reserved in Kotlin.
 */
package com.sysano.loader.data.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PublishListingInput(
    val type: String,
    val title: String,
    val description: String,
    val tags: List<String>,
    @SerialName("class") val listingClass: String,
    val compatibility: ListingCompatibility
)
