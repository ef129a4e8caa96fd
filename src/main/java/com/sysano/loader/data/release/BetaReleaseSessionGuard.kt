package com.sysano.loader.data.release

import com.sysano.loader.data.network.AccountSessionContext

/**
 * Remembers the account session a beta download started under; [check] fails once the session is
 * gone or another one has taken its place (a sign-in, logout or cleared session).
 */
class BetaReleaseSessionGuard(private val currentSession: () -> AccountSessionContext?) {
    private val startedWith = currentSession()

    fun check() {
        if (startedWith == null || currentSession() != startedWith) {
            throw IllegalStateException("The account session changed during the beta download")
        }
    }
}
