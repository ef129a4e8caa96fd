/*
 * Serializable record that pairs a run id with its report and the active seconds acknowledged for
 * that run.
 */
package com.sysano.loader.data.runtime

import com.sysano.loader.data.network.RuntimeRunReportV1
import kotlinx.serialization.Serializable

@Serializable
internal data class RuntimePendingReportV1(
    val runId: String,
    val report: RuntimeRunReportV1,
    val acknowledgedActiveSeconds: Long,
)
