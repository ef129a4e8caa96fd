/*
 * Merges each emitted runtime state into the view model's profile, so the stored runtime seconds
 * only grow, and does nothing while the profile's me is null.
 */
package com.sysano.loader.ui

import com.sysano.loader.data.runtime.AccountRuntimeState
import kotlinx.coroutines.flow.FlowCollector

internal class ProfileRuntimeCollector(
    private val model: AppViewModel,
) : FlowCollector<AccountRuntimeState> {
    override suspend fun emit(value: AccountRuntimeState) {
        val current = model.mutableProfile.value
        val me = current.me ?: return
        // Taking the maximum means a lower emitted value, such as 40 against a stored 55, keeps 55
        // and skips the write below.
        val runtimeSeconds = maxOf(me.runtimeSeconds, value.runtimeSeconds)
        if (me.runtimeSeconds != runtimeSeconds) {
            model.mutableProfile.value = current.copy(me = me.copy(runtimeSeconds = runtimeSeconds))
        }
    }
}
