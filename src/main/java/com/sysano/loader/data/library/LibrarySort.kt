/*
 * Pairs each library sort order with a string value and parses it back.
 */
package com.sysano.loader.data.library

enum class LibrarySort(val apiValue: String) {
    RECENT("saved_desc"),
    UPDATED("updated_desc"),
    NAME("title_asc"),
    USED("applied_desc"),
    ;

    companion object {
        /**
         * Null or unmatched input yields RECENT.
         */
        fun fromApi(value: String?): LibrarySort = entries.firstOrNull { it.apiValue == value } ?: RECENT
    }
}
