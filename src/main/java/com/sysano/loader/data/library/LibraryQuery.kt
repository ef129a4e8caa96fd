/*
 * Describes a library request as section, kind, search and sort, and derives a canonical form and
 * a cache key from it.
 */
package com.sysano.loader.data.library

data class LibraryQuery(
    val section: LibrarySection = LibrarySection.ALL,
    val kind: String? = null,
    val search: String = "",
    val sort: LibrarySort = LibrarySort.RECENT,
) {
    /**
     * Keeps kind only when it is "skin" or "theme", otherwise null, and trims search before
     * cutting it to 80 characters.
     */
    fun normalized(): LibraryQuery =
        copy(
            kind = kind?.takeIf { it in setOf("skin", "theme") },
            search = search.trim().take(80),
        )

    /**
     * Built from the normalized query with lowercased search, so "  Foo " and "foo" share a key;
     * null kind or cursor become empty fields between the "|" separators.
     */
    fun cacheKey(cursor: String?): String {
        val value = normalized()
        return listOf(
            value.section.apiValue,
            value.kind.orEmpty(),
            value.search.lowercase(),
            value.sort.apiValue,
            cursor.orEmpty(),
        ).joinToString("|")
    }
}
