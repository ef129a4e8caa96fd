/*
 * Steps of the sign-in flow, from idle to success, expiry or error.
 */
package com.sysano.loader.ui

enum class AuthPhase {
    IDLE,
    OPENING,
    WAITING,
    EXCHANGING,
    SUCCESS,
    EXPIRED,
    ERROR
}
