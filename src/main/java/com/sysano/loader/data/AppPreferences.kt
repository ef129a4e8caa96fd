/*
 * Holds the user's app settings as one immutable value; every field has a default, so a copy
 * changes only the fields it names.
 */
package com.sysano.loader.data

data class AppPreferences(
    val language: String = "ru",
    val theme: String = "obsidian",
    val reducedMotion: Boolean = false,
    val autoSync: Boolean = true,
    val clientInstanceId: String = "",
    val marketFiltersJson: String = "",
    val librarySection: String = "all",
    val librarySort: String = "saved_desc",
    val releaseChannel: String = "stable"
)
