package com.sysano.loader.ui

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Zero-arity reference; renaming logout requires updating both name strings here.
 */
internal class LogoutRef(
    receiver: AppViewModel,
) : FunctionReferenceImpl(0, receiver, AppViewModel::class.java, "logout", "logout()V", 0), Function0<Unit> {
    override fun invoke() {
        (receiver as AppViewModel).logout()
    }
}
