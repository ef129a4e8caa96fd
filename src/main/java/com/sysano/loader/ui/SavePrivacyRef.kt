/*
 * Turns savePrivacy of one AppViewModel into a Function1 over ProfilePrivacyUpdate; invoke passes
 * its argument straight through and returns the method's Unit result.
 */
package com.sysano.loader.ui

import com.sysano.loader.data.network.ProfilePrivacyUpdate
import kotlin.jvm.internal.FunctionReferenceImpl

private class SavePrivacyRef(
    receiver: AppViewModel,
) : FunctionReferenceImpl(1, receiver, AppViewModel::class.java, "savePrivacy", "savePrivacy(Lcom/sysano/loader/data/network/ProfilePrivacyUpdate;)V", 0), Function1<ProfilePrivacyUpdate, Any?> {
    override fun invoke(p1: ProfilePrivacyUpdate): Any? {
        return (receiver as AppViewModel).savePrivacy(p1)
    }
}
