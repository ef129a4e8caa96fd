package com.sysano.loader.ui

import com.sysano.loader.data.library.LibrarySection
import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * The descriptor spells LibrarySection's full package path; moving that class means updating this
 * string to match setLibrarySection.
 */
internal class SetLibrarySectionRef(
    receiver: AppViewModel,
) : FunctionReferenceImpl(1, receiver, AppViewModel::class.java, "setLibrarySection", "setLibrarySection(Lcom/sysano/loader/data/library/LibrarySection;)V", 0), Function1<LibrarySection, Unit> {
    override fun invoke(p1: LibrarySection) {
        (receiver as AppViewModel).setLibrarySection(p1)
    }
}
