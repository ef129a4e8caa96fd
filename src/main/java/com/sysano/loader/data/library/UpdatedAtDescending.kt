/*
 * Orders cards by listing update time, newest first; cards without a listing sort last.
 */
package com.sysano.loader.data.library

import java.util.Comparator
import kotlin.comparisons.compareValues

internal class UpdatedAtDescending : Comparator<LibraryCard> {
  override fun compare(a: LibraryCard, b: LibraryCard): Int =
    compareValues(b.listing?.updatedAt, a.listing?.updatedAt)
}
