package com.sysano.loader.ui

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * A zero-argument callable bound to one view model. Invoking it calls searchProfiles.
 */
internal class SearchProfilesReference(receiver: AppViewModel) :
    FunctionReferenceImpl(0, receiver, AppViewModel::class.java, "searchProfiles", "searchProfiles()V", 0),
    Function0<Unit> {
    override fun invoke() {
        (this.receiver as AppViewModel).searchProfiles()
    }
}
