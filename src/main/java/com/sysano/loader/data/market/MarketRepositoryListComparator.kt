/*
 * Sorts map entries in ascending order by their string keys.
 */
package com.sysano.loader.data.market

import java.util.Comparator

internal class MarketRepositoryListComparator : Comparator<Map.Entry<*, *>> {
    override fun compare(a: Map.Entry<*, *>, b: Map.Entry<*, *>): Int {
        // Keys must be non-null Strings; otherwise the cast throws.
        return compareValues(a.key as String, b.key as String)
    }
}
