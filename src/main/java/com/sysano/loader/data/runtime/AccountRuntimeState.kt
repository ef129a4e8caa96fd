/*
 * Snapshot published on each display refresh; every field defaults to zero or false.
 */
package com.sysano.loader.data.runtime

internal data class AccountRuntimeState(
    val confirmedSeconds: Long = 0L,
    val unacknowledgedSeconds: Long = 0L,
    val runtimeSeconds: Long = 0L,
    val windowsSeconds: Long = 0L,
    val androidSeconds: Long = 0L,
    val running: Boolean = false,
)
