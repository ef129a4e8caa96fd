package com.sysano.loader.ui

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * No parameter: toggleSaved acts on the receiver's own state.
 */
internal class ToggleSavedRef(
    receiver: AppViewModel,
) : FunctionReferenceImpl(0, receiver, AppViewModel::class.java, "toggleSaved", "toggleSaved()V", 0), Function0<Unit> {
    override fun invoke() {
        (receiver as AppViewModel).toggleSaved()
    }
}
