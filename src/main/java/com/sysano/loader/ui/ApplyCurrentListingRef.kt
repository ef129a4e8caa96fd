package com.sysano.loader.ui

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Zero-arity reference; descriptor "()V" must match applyCurrentListing's signature.
 */
internal class ApplyCurrentListingRef(
    receiver: AppViewModel,
) : FunctionReferenceImpl(0, receiver, AppViewModel::class.java, "applyCurrentListing", "applyCurrentListing()V", 0), Function0<Unit> {
    override fun invoke() {
        (receiver as AppViewModel).applyCurrentListing()
    }
}
