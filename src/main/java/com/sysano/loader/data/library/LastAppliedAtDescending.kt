/*
 * Orders cards by last-applied time, newest first; cards never applied (null) sort after all
 * others.
 */
package com.sysano.loader.data.library

import java.util.Comparator
import kotlin.comparisons.compareValues

internal class LastAppliedAtDescending : Comparator<LibraryCard> {
  override fun compare(a: LibraryCard, b: LibraryCard): Int =
    compareValues(b.lastAppliedAt, a.lastAppliedAt)
}
