/*
 * Zero-argument function holding one AppViewModel; invoking it calls shareCurrentListing on that
 * instance and returns the resulting Unit.
 */
package com.sysano.loader.ui

import kotlin.jvm.internal.FunctionReferenceImpl

private class ShareCurrentListingRef(
    receiver: AppViewModel,
) : FunctionReferenceImpl(0, receiver, AppViewModel::class.java, "shareCurrentListing", "shareCurrentListing()V", 0), Function0<Any?> {
    override fun invoke(): Any? {
        return (receiver as AppViewModel).shareCurrentListing()
    }
}
