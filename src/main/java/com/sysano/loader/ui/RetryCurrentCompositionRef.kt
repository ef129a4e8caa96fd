/*
 * Zero-argument callable bound to an AppViewModel that forwards to retryCurrentComposition; the
 * superclass records its name and JVM signature.
 */
package com.sysano.loader.ui

import kotlin.jvm.internal.FunctionReferenceImpl

private class RetryCurrentCompositionRef(
    receiver: AppViewModel,
) : FunctionReferenceImpl(0, receiver, AppViewModel::class.java, "retryCurrentComposition", "retryCurrentComposition()V", 0), Function0<Any?> {
    override fun invoke(): Any? {
        return (receiver as AppViewModel).retryCurrentComposition()
    }
}
