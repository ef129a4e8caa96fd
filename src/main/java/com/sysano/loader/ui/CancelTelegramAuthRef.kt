package com.sysano.loader.ui

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Zero-arity reference; the descriptor string must stay in step with cancelTelegramAuth's
 * signature.
 */
internal class CancelTelegramAuthRef(
    receiver: AppViewModel,
) : FunctionReferenceImpl(0, receiver, AppViewModel::class.java, "cancelTelegramAuth", "cancelTelegramAuth()V", 0), Function0<Unit> {
    override fun invoke() {
        (receiver as AppViewModel).cancelTelegramAuth()
    }
}
