/*
 * Exposes setLibrarySection of one AppViewModel as a Function1 taking a LibrarySection; the
 * superclass stores the receiver untyped, so invoke casts it back before calling.
 */
package com.sysano.loader.ui

import com.sysano.loader.data.library.LibrarySection
import kotlin.jvm.internal.FunctionReferenceImpl

private class SetLibrarySectionRef(
    receiver: AppViewModel,
) : FunctionReferenceImpl(1, receiver, AppViewModel::class.java, "setLibrarySection", "setLibrarySection(Lcom/sysano/loader/data/library/LibrarySection;)V", 0), Function1<LibrarySection, Any?> {
    override fun invoke(p1: LibrarySection): Any? {
        return (receiver as AppViewModel).setLibrarySection(p1)
    }
}
