/*
 * A zero-argument function object bound to one AppViewModel that calls its searchProfiles and
 * returns the result.
 */
package com.sysano.loader.ui

import kotlin.jvm.internal.FunctionReferenceImpl

private class SearchProfilesReference(receiver: AppViewModel) :
    FunctionReferenceImpl(0, receiver, AppViewModel::class.java, "searchProfiles", "searchProfiles()V", 0),
    Function0<Any?> {
    override fun invoke(): Any? {
        return (this.receiver as AppViewModel).searchProfiles()
    }
}
