/*
 * Zero-argument function bound to an AppViewModel; invoking it calls toggleLike, which, unlike
 * toggleLibraryLike, takes no argument.
 */
package com.sysano.loader.ui

import kotlin.jvm.internal.FunctionReferenceImpl

private class ToggleLikeRef(
    receiver: AppViewModel,
) : FunctionReferenceImpl(0, receiver, AppViewModel::class.java, "toggleLike", "toggleLike()V", 0), Function0<Any?> {
    override fun invoke(): Any? {
        return (receiver as AppViewModel).toggleLike()
    }
}
