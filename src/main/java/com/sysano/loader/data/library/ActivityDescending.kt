/*
 * Orders library cards newest first by the later of their saved and last-applied timestamps,
 * compared as strings.
 */
package com.sysano.loader.data.library

import java.util.Comparator
import kotlin.comparisons.compareValues
import kotlin.comparisons.maxOf

internal class ActivityDescending : Comparator<LibraryCard> {
  override fun compare(a: LibraryCard, b: LibraryCard): Int =
    compareValues(maxOf(b.savedAt, b.lastAppliedAt ?: ""), maxOf(a.savedAt, a.lastAppliedAt ?: ""))
}
