/*
 * Holds runtime state as one serializable value: an optional account id, a summary, at most one
 * pending report and a list of queued reports, all defaulted so missing fields decode to a blank
 * state.
 */
package com.sysano.loader.data.runtime

import com.sysano.loader.data.network.RuntimePlatformSummaryV1
import com.sysano.loader.data.network.RuntimePlatformsV1
import com.sysano.loader.data.network.RuntimeSummaryV1
import kotlinx.serialization.Serializable

/**
 * The default summary uses the Unix epoch as its timestamp string and 0L in both platform entries.
 */
@Serializable
internal data class RuntimePersistentStateV1(
    val schemaVersion: Int = 1,
    val accountId: String? = null,
    val summary: RuntimeSummaryV1 = RuntimeSummaryV1(
        1,
        0L,
        "1970-01-01T00:00:00Z",
        RuntimePlatformsV1(
            RuntimePlatformSummaryV1(0L),
            RuntimePlatformSummaryV1(0L),
        ),
    ),
    val pending: RuntimePendingReportV1? = null,
    val queuedReports: List<RuntimePendingReportV1> = emptyList(),
)
