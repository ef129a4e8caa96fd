/*
 * Packages ensureLibraryCatalog on a given AppViewModel as a Function0, so the call can be passed
 * around and triggered later.
 */
package com.sysano.loader.ui

import kotlin.jvm.internal.FunctionReferenceImpl

private class EnsureLibraryCatalogRef(
    receiver: AppViewModel,
) : FunctionReferenceImpl(0, receiver, AppViewModel::class.java, "ensureLibraryCatalog", "ensureLibraryCatalog()V", 0), Function0<Any?> {
    override fun invoke(): Any? {
        return (receiver as AppViewModel).ensureLibraryCatalog()
    }
}
