/*
 * Function0 bound to one AppViewModel; each invoke calls its logout and returns the Unit that
 * method yields.
 */
package com.sysano.loader.ui

import kotlin.jvm.internal.FunctionReferenceImpl

private class LogoutRef(
    receiver: AppViewModel,
) : FunctionReferenceImpl(0, receiver, AppViewModel::class.java, "logout", "logout()V", 0), Function0<Any?> {
    override fun invoke(): Any? {
        return (receiver as AppViewModel).logout()
    }
}
