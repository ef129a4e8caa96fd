package com.sysano.loader.launch

/**
 * Turns root-shell output and the overlay's boot log into the launch's error messages, its
 * [LaunchDiagnostic] and the readiness decisions of [SysanoLaunchService].
 *
 * An error message is the diagnostic code, optionally followed by ": " and a sanitized detail,
 * e.g. "WC-A-1012: overlay failed milestone=bridge_bind". The boot log may name milestones as
 * `milestone=<name>`; a line with a WC code or the word fatal/panic is an explicit failure, and
 * `stopped_by_user` marks an exit the user asked for.
 */
internal object OverlayLaunchDiagnostics {
    private const val PROCESS_EXITED = "WC-A-1012"
    private const val BRIDGE_TIMEOUT = "WC-A-1013"
    private const val SURFACE_TIMEOUT = "WC-A-1014"
    private const val MAX_LOG_LENGTH = 480
    private const val DETAIL_SEPARATOR = ": "

    private val CODE = Regex("WC-[A-Z]-[0-9]{4}")
    private val MESSAGE = Regex("^(WC-[A-Z]-[0-9]{4})(?:$DETAIL_SEPARATOR(.*))?$")
    private val MILESTONE = Regex("(?:^|[\\s|])milestone=([A-Za-z0-9_.:-]{1,64})")
    private val EXPLICIT_FAILURE = Regex("WC-[A-Z]-[0-9]{4}|\\b(?:fatal|panic)\\b", RegexOption.IGNORE_CASE)
    private val STOPPED_BY_USER = Regex("\\bstopped_by_user\\b")
    private val BRIDGE_LISTENING = Regex("\\blistening\\b", RegexOption.IGNORE_CASE)
    private val BRIDGE_KEY = Regex("(--bridge-key[= ])\\S+")
    private val CONTROL = Regex("[\\p{Cntrl}&&[^\\t]]")
    private val PID = Regex("^[1-9][0-9]{0,9}$")

    /** The launch error message for [code]; a blank [detail] leaves just the code. */
    fun error(code: String, detail: String = ""): String =
        if (detail.isBlank()) code else "$code$DETAIL_SEPARATOR${detail.trim()}"

    /** The error for a failed readiness wait, keeping the boot log as its detail. */
    fun readinessError(code: String, details: String): String = error(code, details)

    /** The diagnostic of an ERROR message built by [error]; free-text messages have none. */
    fun diagnostic(message: String): LaunchDiagnostic? {
        val match = MESSAGE.matchEntire(message.trim()) ?: return null
        return LaunchDiagnostic(match.groupValues[1], lastMilestone(match.groupValues[2]))
    }

    /** One line of log text: control characters dropped, the bridge key hidden, the tail kept. */
    fun sanitizeLog(lines: List<String>): String =
        lines.asSequence()
            .map { it.replace(CONTROL, " ").replace(BRIDGE_KEY, "$1<redacted>").trim() }
            .filter { it.isNotEmpty() }
            .joinToString(" | ")
            .takeLast(MAX_LOG_LENGTH)

    fun lastMilestone(details: String): String? =
        MILESTONE.findAll(details).lastOrNull()?.groupValues?.get(1)

    /** The first output line holding only a process id. */
    fun parsePid(lines: List<String>): Int? =
        lines.asSequence().map { it.trim() }.firstOrNull { it.matches(PID) }?.toIntOrNull()

    fun parseProcessState(lines: List<String>): OverlayProcessState {
        val values = lines.map { it.trim() }
        return when {
            OverlayProcessState.ALIVE.traceValue in values -> OverlayProcessState.ALIVE
            OverlayProcessState.DEAD.traceValue in values -> OverlayProcessState.DEAD
            else -> OverlayProcessState.UNKNOWN
        }
    }

    /**
     * The bridge answered and the overlay says its runtime is ready; an overlay that does not
     * report runtimeReady is ready once its startupState is "ready".
     */
    fun isBridgeRuntimeReady(ok: Boolean, runtimeReady: Boolean?, startupState: String?): Boolean =
        ok && (runtimeReady ?: (startupState == "ready"))

    fun hasExplicitProcessFailure(details: String): Boolean = EXPLICIT_FAILURE.containsMatchIn(details)

    /**
     * The code for an overlay that ended or never got ready: null when its log says the user
     * stopped it, else the last code the log names, else "process exited".
     */
    fun startupProcessExitCode(details: String): String? {
        if (STOPPED_BY_USER.containsMatchIn(details)) return null
        return CODE.findAll(details).lastOrNull()?.value ?: PROCESS_EXITED
    }

    /** A bridge that came up but never reported ready is a surface timeout. */
    fun readinessTimeoutCode(details: String): String =
        if (BRIDGE_LISTENING.containsMatchIn(details)) SURFACE_TIMEOUT else BRIDGE_TIMEOUT

    /** An overlay that is still alive keeps running even when it did not report ready in time. */
    fun keepProcessRunning(processAlive: Boolean): Boolean = processAlive
}
