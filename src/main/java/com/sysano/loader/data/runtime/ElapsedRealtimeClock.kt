/*
 * Millisecond time source for run lengths, which a lambda can implement.
 */
package com.sysano.loader.data.runtime

internal fun interface ElapsedRealtimeClock {
    fun nowMillis(): Long
}
