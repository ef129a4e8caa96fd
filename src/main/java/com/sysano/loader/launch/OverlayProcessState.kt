/*
 * Overlay process liveness states, each with a lowercase string for traces.
 */
package com.sysano.loader.launch

internal enum class OverlayProcessState(val traceValue: String) {
    ALIVE("alive"),
    DEAD("dead"),
    UNKNOWN("unknown"),
}
