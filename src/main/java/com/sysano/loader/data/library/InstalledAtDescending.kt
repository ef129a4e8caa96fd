/*
 * Orders library entries by installedAt, newest first, by swapping the arguments to an ascending
 * comparison.
 */
package com.sysano.loader.data.library

import com.sysano.loader.data.network.LibraryEntry
import java.util.Comparator
import kotlin.comparisons.compareValues

internal class InstalledAtDescending : Comparator<LibraryEntry> {
  override fun compare(a: LibraryEntry, b: LibraryEntry): Int =
    compareValues(b.installedAt, a.installedAt)
}
