/*
 * One-argument callable bound to an AppViewModel; the String given to invoke is handed unchanged
 * to saveBio.
 */
package com.sysano.loader.ui

import kotlin.jvm.internal.FunctionReferenceImpl

private class SaveBioRef(
    receiver: AppViewModel,
) : FunctionReferenceImpl(1, receiver, AppViewModel::class.java, "saveBio", "saveBio(Ljava/lang/String;)V", 0), Function1<String, Any?> {
    override fun invoke(p1: String): Any? {
        return (receiver as AppViewModel).saveBio(p1)
    }
}
