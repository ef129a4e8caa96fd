/*
 * Pairs each library section with a string value and turns such strings back into sections.
 */
package com.sysano.loader.data.library

enum class LibrarySection(val apiValue: String) {
    ALL("all"),
    SAVED("saved"),
    LIKED("liked"),
    PUBLISHED("published"),
    PRIVATE("private"),
    RECENT("recent"),
    UPDATES("updates"),
    ATTENTION("attention"),
    ;

    companion object {
        /**
         * Null or unmatched input yields ALL rather than failing.
         */
        fun fromApi(value: String?): LibrarySection = entries.firstOrNull { it.apiValue == value } ?: ALL
    }
}
