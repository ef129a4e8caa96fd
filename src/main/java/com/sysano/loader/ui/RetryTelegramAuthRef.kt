/*
 * Function0 that runs retryTelegramAuth on the AppViewModel passed in, keeping that view model as
 * the bound receiver.
 */
package com.sysano.loader.ui

import kotlin.jvm.internal.FunctionReferenceImpl

private class RetryTelegramAuthRef(
    receiver: AppViewModel,
) : FunctionReferenceImpl(0, receiver, AppViewModel::class.java, "retryTelegramAuth", "retryTelegramAuth()V", 0), Function0<Any?> {
    override fun invoke(): Any? {
        return (receiver as AppViewModel).retryTelegramAuth()
    }
}
