/*
 * Orders cards by listing title, case-insensitively via root-locale lowercasing; missing titles
 * sort first.
 */
package com.sysano.loader.data.library

import java.util.Comparator
import java.util.Locale
import kotlin.comparisons.compareValues

internal class TitleAscending : Comparator<LibraryCard> {
  override fun compare(a: LibraryCard, b: LibraryCard): Int =
    compareValues(a.listing?.title?.lowercase(Locale.ROOT), b.listing?.title?.lowercase(Locale.ROOT))
}
