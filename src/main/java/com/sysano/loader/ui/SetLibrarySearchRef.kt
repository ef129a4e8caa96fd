/*
 * Function1 bound to an AppViewModel that forwards each String it receives to setLibrarySearch;
 * arity 1 matches that single parameter.
 */
package com.sysano.loader.ui

import kotlin.jvm.internal.FunctionReferenceImpl

private class SetLibrarySearchRef(
    receiver: AppViewModel,
) : FunctionReferenceImpl(1, receiver, AppViewModel::class.java, "setLibrarySearch", "setLibrarySearch(Ljava/lang/String;)V", 0), Function1<String, Any?> {
    override fun invoke(p1: String): Any? {
        return (receiver as AppViewModel).setLibrarySearch(p1)
    }
}
