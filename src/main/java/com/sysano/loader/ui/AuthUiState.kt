/*
 * Sign-in screen state; loading holds only while opening, waiting for approval or exchanging the
 * code.
 */
package com.sysano.loader.ui

data class AuthUiState(
    val phase: AuthPhase = AuthPhase.IDLE,
    val message: String? = null,
    val error: String? = null,
    val expiresAt: String? = null
) {
    val loading: Boolean
        get() = phase in setOf(AuthPhase.OPENING, AuthPhase.WAITING, AuthPhase.EXCHANGING)
}
