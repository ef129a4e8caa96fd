/*
 * Holds an AppViewModel and exposes its refreshProfile as a parameterless callable; invoking it
 * forwards to that method.
 */
package com.sysano.loader.ui

import kotlin.jvm.internal.FunctionReferenceImpl

private class RefreshProfileRef(
    receiver: AppViewModel,
) : FunctionReferenceImpl(0, receiver, AppViewModel::class.java, "refreshProfile", "refreshProfile()V", 0), Function0<Any?> {
    override fun invoke(): Any? {
        return (receiver as AppViewModel).refreshProfile()
    }
}
