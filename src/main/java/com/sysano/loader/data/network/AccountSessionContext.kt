/*
 * Pairs a profile identifier with a generation number, and equality compares both.
 */
package com.sysano.loader.data.network

data class AccountSessionContext(val profileId: String, val generation: Long)
