package com.sysano.loader.ui.screens

/**
 * Equality compares value and label.
 */
internal data class ListingClassOption(val value: String, val label: Int)
