/*
 * Wraps retryCurrentDetail of one AppViewModel as a Function0; each invoke repeats that call on
 * the same view model.
 */
package com.sysano.loader.ui

import kotlin.jvm.internal.FunctionReferenceImpl

private class RetryCurrentDetailRef(
    receiver: AppViewModel,
) : FunctionReferenceImpl(0, receiver, AppViewModel::class.java, "retryCurrentDetail", "retryCurrentDetail()V", 0), Function0<Any?> {
    override fun invoke(): Any? {
        return (receiver as AppViewModel).retryCurrentDetail()
    }
}
