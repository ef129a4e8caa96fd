/*
 * Binds an AppViewModel to setLibrarySort as a Function1 over LibrarySort; the recorded JVM
 * signature names that same parameter type.
 */
package com.sysano.loader.ui

import com.sysano.loader.data.library.LibrarySort
import kotlin.jvm.internal.FunctionReferenceImpl

private class SetLibrarySortRef(
    receiver: AppViewModel,
) : FunctionReferenceImpl(1, receiver, AppViewModel::class.java, "setLibrarySort", "setLibrarySort(Lcom/sysano/loader/data/library/LibrarySort;)V", 0), Function1<LibrarySort, Any?> {
    override fun invoke(p1: LibrarySort): Any? {
        return (receiver as AppViewModel).setLibrarySort(p1)
    }
}
