/*
 * Holds a market search's text, type, numeric bounds, id sets, filter mode strings and sort order
 * as one immutable value, and every property has a default, so MarketQuery() builds a query with
 * no arguments.
 */
package com.sysano.loader.data.market

import kotlinx.serialization.Serializable

/**
 * With kotlinx Json's default settings, properties equal to their defaults are left out when
 * encoding, and keys missing from the input decode to these defaults.
 */
@Serializable
data class MarketQuery(
    val search: String = "",
    val type: String? = null,
    val listingClass: String? = null,
    val skinMin: Int? = null,
    val skinMax: Int? = null,
    val rarities: Set<Int> = emptySet(),
    val rarityMode: String = "any",
    val stickers: String = "any",
    val charms: String = "any",
    val shields: String = "any",
    val statTrack: String = "any",
    val weaponIds: Set<Int> = emptySet(),
    val skinIds: Set<Int> = emptySet(),
    val itemMode: String = "any",
    val tags: String = "",
    val tagMode: String = "all",
    val layouts: Set<String> = emptySet(),
    val background: String = "any",
    val tabsMin: Int? = null,
    val tabsMax: Int? = null,
    val sort: String = "recommended",
)
