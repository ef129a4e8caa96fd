/*
 * Callable bound to one AppViewModel that takes a String and forwards it to toggleLibraryLike; the
 * function's arity of 1 reflects that argument.
 */
package com.sysano.loader.ui

import kotlin.jvm.internal.FunctionReferenceImpl

private class ToggleLibraryLikeRef(
    receiver: AppViewModel,
) : FunctionReferenceImpl(1, receiver, AppViewModel::class.java, "toggleLibraryLike", "toggleLibraryLike(Ljava/lang/String;)V", 0), Function1<String, Any?> {
    override fun invoke(p1: String): Any? {
        return (receiver as AppViewModel).toggleLibraryLike(p1)
    }
}
