/*
 * Binds one AppViewModel to applyCurrentListing as a zero-argument function that runs the method
 * on that view model.
 */
package com.sysano.loader.ui

import kotlin.jvm.internal.FunctionReferenceImpl

private class ApplyCurrentListingRef(
    receiver: AppViewModel,
) : FunctionReferenceImpl(0, receiver, AppViewModel::class.java, "applyCurrentListing", "applyCurrentListing()V", 0), Function0<Any?> {
    override fun invoke(): Any? {
        return (receiver as AppViewModel).applyCurrentListing()
    }
}
