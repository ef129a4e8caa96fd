/*
 * Holds one process-wide launch snapshot, exposed as a StateFlow, together with a bounded support
 * trace that each snapshot carries as text. A trace is started by beginTrace, grows through
 * timestamped trace events, survives update calls, and is cleared by reset. Every public method is
 * synchronized on the object, so the trace lines and the flow value always change together.
 */
package com.sysano.loader.launch

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object LaunchStatusStore {
    private const val MAX_TRACE_LINES = 64
    private const val MAX_TRACE_LINE_LENGTH = 320
    private const val TRACE_BEGIN = "----- BEGIN SYSANO ANDROID SUPPORT TRACE -----"
    private const val TRACE_END = "----- END SYSANO ANDROID SUPPORT TRACE -----"
    private const val TRACE_VERSION = "SYSANO_ANDROID_LAUNCH_TRACE_V1"
    private const val NANOS_PER_MILLISECOND = 1_000_000L

    private val mutable = MutableStateFlow(LaunchSnapshot())
    val state: StateFlow<LaunchSnapshot> = mutable.asStateFlow()
    private val traceLines = mutableListOf<String>()
    private var traceStartedNanos = 0L

    @Synchronized
    fun beginTrace(loaderVersion: String) {
        traceLines.clear()
        traceStartedNanos = System.nanoTime()
        traceLines += TRACE_VERSION
        traceLines += "loader=${safeTraceValue(loaderVersion)}"
        mutable.value = LaunchSnapshot(supportTrace = traceDocument())
    }

    @Synchronized
    fun trace(event: String) {
        val safeEvent = safeTraceValue(event)
        if (safeEvent.isBlank()) return
        // Events traced before beginTrace or after reset get t=0; otherwise the time is in
        // milliseconds since beginTrace, so 1_500_000_000 ns later gives t=1500.
        val elapsedMs = if (traceStartedNanos == 0L) {
            0L
        } else {
            ((System.nanoTime() - traceStartedNanos) / NANOS_PER_MILLISECOND).coerceAtLeast(0)
        }
        traceLines += "t=$elapsedMs $safeEvent"
        // The first two lines (version and loader) are kept; the oldest events are dropped.
        while (traceLines.size > MAX_TRACE_LINES) {
            traceLines.removeAt(2)
        }
        mutable.value = mutable.value.copy(supportTrace = traceDocument())
    }

    @Synchronized
    fun update(
        stage: LaunchStage,
        message: String,
        progress: Float,
        running: Boolean = false,
        canStop: Boolean = false,
    ) {
        // Builds a fresh snapshot, so any field not passed here, such as an earlier diagnostic, is
        // dropped; a progress of 1.4 becomes 1.0.
        mutable.value = LaunchSnapshot(
            stage = stage,
            message = message,
            progress = progress.coerceIn(0f, 1f),
            running = running,
            canStop = canStop,
            diagnostic = if (stage == LaunchStage.ERROR) {
                OverlayLaunchDiagnostics.diagnostic(message)
            } else {
                null
            },
            supportTrace = traceDocument(),
        )
    }

    @Synchronized
    fun reset() {
        traceLines.clear()
        traceStartedNanos = 0L
        mutable.value = LaunchSnapshot()
    }

    /**
     * Returns empty text when no trace lines are held; otherwise wraps the lines between the BEGIN
     * and END markers, with no newline after END.
     */
    private fun traceDocument(): String =
        if (traceLines.isEmpty()) {
            ""
        } else {
            buildString {
                appendLine(TRACE_BEGIN)
                traceLines.forEach { appendLine(it) }
                append(TRACE_END)
            }
        }

    /**
     * Turns CR, LF and NUL into spaces so that one event stays on one trace line, then trims it
     * and cuts it to 320 characters.
     */
    private fun safeTraceValue(value: String): String =
        value
            .replace('\r', ' ')
            .replace('\n', ' ')
            .replace('\u0000', ' ')
            .trim()
            .take(MAX_TRACE_LINE_LENGTH)
}
