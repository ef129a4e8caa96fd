/*
 * Parameterless callable that runs toggleSaved on the AppViewModel it was created with and returns
 * that call's Unit.
 */
package com.sysano.loader.ui

import kotlin.jvm.internal.FunctionReferenceImpl

private class ToggleSavedRef(
    receiver: AppViewModel,
) : FunctionReferenceImpl(0, receiver, AppViewModel::class.java, "toggleSaved", "toggleSaved()V", 0), Function0<Any?> {
    override fun invoke(): Any? {
        return (receiver as AppViewModel).toggleSaved()
    }
}
