/*
 * Calls cancelTelegramAuth on the AppViewModel captured at construction, exposed as a
 * zero-argument function object.
 */
package com.sysano.loader.ui

import kotlin.jvm.internal.FunctionReferenceImpl

private class CancelTelegramAuthRef(
    receiver: AppViewModel,
) : FunctionReferenceImpl(0, receiver, AppViewModel::class.java, "cancelTelegramAuth", "cancelTelegramAuth()V", 0), Function0<Any?> {
    override fun invoke(): Any? {
        return (receiver as AppViewModel).cancelTelegramAuth()
    }
}
