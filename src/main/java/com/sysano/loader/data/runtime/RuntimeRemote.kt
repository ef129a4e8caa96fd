/*
 * Declares the remote contract the runtime layer depends on: fetch a summary, report a run by its
 * id, and query session and account state.
 */
package com.sysano.loader.data.runtime

import com.sysano.loader.data.network.RuntimeRunReportV1
import com.sysano.loader.data.network.RuntimeRunResponseV1
import com.sysano.loader.data.network.RuntimeSummaryV1

interface RuntimeRemote {
    suspend fun summary(): RuntimeSummaryV1
    suspend fun report(runId: String, value: RuntimeRunReportV1): RuntimeRunResponseV1
    fun hasSession(): Boolean
    /**
     * Nullable, so callers must handle the case where no account id is available.
     */
    fun accountId(): String?
}
