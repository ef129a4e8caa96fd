/*
 * A zero-argument function reference bound to an AppViewModel; invoke casts the receiver and calls
 * applyPrivateShare.
 */
package com.sysano.loader.ui

import kotlin.jvm.internal.FunctionReferenceImpl

private class ApplyPrivateShareFunction(receiver: Any?) :
    FunctionReferenceImpl(0, receiver, AppViewModel::class.java, "applyPrivateShare", "applyPrivateShare()V", 0),
    Function0<Any?> {
    override fun invoke(): Any? {
        return (receiver as AppViewModel).applyPrivateShare()
    }
}
