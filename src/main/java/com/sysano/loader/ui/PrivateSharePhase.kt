/*
 * Names the phases of a private share, from hidden to applied or failed.
 */
package com.sysano.loader.ui

enum class PrivateSharePhase {
    HIDDEN,
    WAITING_FOR_AUTH,
    RESOLVING,
    READY,
    APPLYING,
    APPLIED,
    ERROR,
}
