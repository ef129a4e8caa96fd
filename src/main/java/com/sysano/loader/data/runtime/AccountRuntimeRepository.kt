package com.sysano.loader.data.runtime

/**
 * Pending comes first; empty when nothing is pending or queued.
 */
internal fun RuntimePersistentStateV1.reports(): List<RuntimePendingReportV1> =
    listOfNotNull(pending) + queuedReports

/**
 * The head becomes pending, so an empty list clears both.
 */
internal fun RuntimePersistentStateV1.withReports(
    reports: List<RuntimePendingReportV1>,
): RuntimePersistentStateV1 = copy(
    pending = reports.firstOrNull(),
    queuedReports = reports.drop(1),
)
