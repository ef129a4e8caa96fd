package com.sysano.loader.ui

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Name and descriptor strings must change together with ensureLibraryCatalog's declaration.
 */
internal class EnsureLibraryCatalogRef(
    receiver: AppViewModel,
) : FunctionReferenceImpl(0, receiver, AppViewModel::class.java, "ensureLibraryCatalog", "ensureLibraryCatalog()V", 0), Function0<Unit> {
    override fun invoke() {
        (receiver as AppViewModel).ensureLibraryCatalog()
    }
}
