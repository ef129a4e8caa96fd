package com.sysano.loader.ui

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Arity 1 with a String parameter; the descriptor must match toggleLibrarySaved's signature.
 */
internal class ToggleLibrarySavedRef(
    receiver: AppViewModel,
) : FunctionReferenceImpl(1, receiver, AppViewModel::class.java, "toggleLibrarySaved", "toggleLibrarySaved(Ljava/lang/String;)V", 0), Function1<String, Unit> {
    override fun invoke(p1: String) {
        (receiver as AppViewModel).toggleLibrarySaved(p1)
    }
}
