/*
 * Maps RuntimeRemote onto SysanoApi: a session means a refresh session exists, the account is the
 * current profile id, and summary and report use getRuntime and reportRuntime.
 */
package com.sysano.loader.data.runtime

import com.sysano.loader.data.network.RuntimeRunReportV1
import com.sysano.loader.data.network.RuntimeRunResponseV1
import com.sysano.loader.data.network.RuntimeSummaryV1
import com.sysano.loader.data.network.SysanoApi

/**
 * Each call goes straight to SysanoApi with no caching, retries or mapping.
 */
internal class ApiRuntimeRemote(
    private val api: SysanoApi,
) : RuntimeRemote {
    override fun hasSession(): Boolean = api.hasRefreshSession()
    override fun accountId(): String? = api.currentProfileId()

    override suspend fun summary(): RuntimeSummaryV1 = api.getRuntime()

    override suspend fun report(
        runId: String,
        value: RuntimeRunReportV1,
    ): RuntimeRunResponseV1 = api.reportRuntime(runId, value)
}
