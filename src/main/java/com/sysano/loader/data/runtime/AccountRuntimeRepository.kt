/*
 * Measures how long the app stays in the foreground for the signed-in account and reports each
 * foreground run to the server as numbered, cumulative reports. It also stores a copy of the
 * server summary and a queue of unsent reports. Lifecycle start and stop switch a heartbeat loop
 * and a display loop on and off, while authenticated and prepareForLogout switch the account.
 * Every report is queued and written to storage first, then sent strictly head first, and is
 * dropped only after the server answers. persisted and activeRun change only while mutex is held,
 * which each method ending in Locked expects of its caller.
 */
package com.sysano.loader.data.runtime

import android.os.SystemClock
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import com.sysano.loader.data.network.ApiException
import com.sysano.loader.data.network.RuntimeRunReportV1
import java.time.Instant
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * The default scope uses a SupervisorJob, so one failed launch does not cancel the loops or other
 * launches; clock and intervals are injectable.
 */
class AccountRuntimeRepository internal constructor(
    private val remote: RuntimeRemote,
    private val clientIdentity: RuntimeClientIdentity,
    private val storage: RuntimeStateStorage,
    private val json: Json,
    private val clock: ElapsedRealtimeClock = ElapsedRealtimeClock { SystemClock.elapsedRealtime() },
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default),
    private val heartbeatIntervalMillis: Long = HEARTBEAT_INTERVAL_MILLIS,
    private val displayIntervalMillis: Long = DISPLAY_INTERVAL_MILLIS,
) : DefaultLifecycleObserver {
    // One foreground run, kept in memory only: times are clock readings in milliseconds, sequence
    // is the last one prepared, and acknowledgedActiveSeconds is the highest count the server
    // returned for the run.
    private data class ActiveRun(
        val runId: String,
        val clientInstanceId: String,
        val startedAtMillis: Long,
        val lastPreparedAtMillis: Long,
        val sequence: Int = 0,
        val acknowledgedActiveSeconds: Long = 0,
    )

    private val mutex = Mutex()
    private val mutableState = MutableStateFlow(AccountRuntimeState())
    internal val state: StateFlow<AccountRuntimeState> = mutableState.asStateFlow()

    // Null until loadLocked first reads storage; after that storage is only written, never reread.
    private var persisted: RuntimePersistentStateV1? = null
    private var activeRun: ActiveRun? = null
    private var heartbeatJob: Job? = null
    private var displayJob: Job? = null

    @Volatile
    private var foreground = false

    // Set when logout begins or after a 401 with no session left, and cleared by authenticated;
    // while set, networkTick starts no run and sends no heartbeat.
    @Volatile
    private var authSuspended = false

    // Marks a background close not yet done; whichever of the launched close or the next
    // networkTick takes the lock first performs it, and only once.
    @Volatile
    private var closeBeforeNextRun = false

    @Volatile
    private var authenticatedAccountId: String? = null

    fun bind(lifecycle: Lifecycle) {
        lifecycle.addObserver(this)
    }

    override fun onStart(owner: LifecycleOwner) {
        onAppForegrounded()
    }

    override fun onStop(owner: LifecycleOwner) {
        onAppBackgrounded()
    }

    internal fun onAppForegrounded() {
        if (foreground) return
        foreground = true
        startLoops()
    }

    internal fun onAppBackgrounded() {
        if (!foreground) return
        foreground = false
        // Loops stop at once without waiting for the lock; networkTick also returns as soon as
        // foreground is false.
        heartbeatJob?.cancel()
        heartbeatJob = null
        displayJob?.cancel()
        displayJob = null
        closeBeforeNextRun = true
        scope.launch {
            mutex.withLock {
                // Rechecked under the lock because networkTick or prepareForLogout may already
                // have cleared it; queued reports are kept for later delivery.
                if (closeBeforeNextRun) {
                    closeActiveRunLocked(discardPending = false)
                    closeBeforeNextRun = false
                }
            }
        }
    }

    // A malformed profile id or negative seconds returns the current state untouched. Otherwise
    // the stored total is raised, never lowered, to the server figure, and the gap is booked to
    // Windows seconds: stored 100 and server 160 give total 160 and Windows plus 60.
    internal suspend fun authenticated(profileId: String, serverRuntimeSeconds: Long): AccountRuntimeState {
        if (!ACCOUNT_ID.matches(profileId) || serverRuntimeSeconds < 0) return mutableState.value
        // Set before the lock so a concurrent tick uses this id instead of asking remote.
        this.authenticatedAccountId = profileId
        authSuspended = false
        mutex.withLock {
            prepareAccountLocked(profileId)
            val current = requireNotNull(persisted)
            if (serverRuntimeSeconds > current.summary.totalSeconds) {
                val baselineDelta = serverRuntimeSeconds - current.summary.totalSeconds
                persistLocked(
                    current.copy(
                        summary = current.summary.copy(
                            totalSeconds = serverRuntimeSeconds,
                            platforms = current.summary.platforms.copy(
                                windows = current.summary.platforms.windows.copy(
                                    seconds = current.summary.platforms.windows.seconds.safeAdd(baselineDelta),
                                ),
                            ),
                        ),
                    ),
                )
            }
            updateDisplayLocked()
        }
        val restored = mutableState.value
        scope.launch { refreshServerSummary() }
        return restored
    }

    // Suspends reporting first so concurrent ticks stop, gives the active run's close one send
    // attempt, then drops every queued report and hides unacknowledged time.
    suspend fun prepareForLogout() {
        authSuspended = true
        heartbeatJob?.cancel()
        heartbeatJob = null
        displayJob?.cancel()
        displayJob = null
        mutex.withLock {
            closeActiveRunLocked(discardPending = true)
            closeBeforeNextRun = false
            authenticatedAccountId = null
            updateDisplayLocked(forceNotRunning = true, hideUnacknowledged = true)
        }
    }

    // Replaces earlier loops: the heartbeat ticks at once and then every interval, the display
    // refreshes every interval, and both end when foreground turns false or the job is cancelled.
    private fun startLoops() {
        heartbeatJob?.cancel()
        displayJob?.cancel()
        heartbeatJob = scope.launch {
            networkTick()
            while (isActive && foreground) {
                delay(heartbeatIntervalMillis)
                networkTick()
            }
        }
        displayJob = scope.launch {
            while (isActive && foreground) {
                mutex.withLock { updateDisplayLocked() }
                delay(displayIntervalMillis)
            }
        }
    }

    private suspend fun networkTick() {
        mutex.withLock {
            if (!foreground) return
            if (closeBeforeNextRun) {
                closeActiveRunLocked(discardPending = false)
                closeBeforeNextRun = false
            }
            // While suspended, without a session, or when neither login nor remote names an
            // account, the tick does nothing.
            val hasSession = !authSuspended && remote.hasSession()
            val accountId = when {
                !hasSession -> null
                else -> authenticatedAccountId ?: remote.accountId()
            } ?: return
            prepareAccountLocked(accountId)
            val run = activeRun
            if (run == null) {
                // A new run starts only when older runs are settled, or when the newest queued
                // report already closes its run even though it was not delivered.
                val restored = restorePreviousRunLocked()
                val pending = requireNotNull(persisted).reports().lastOrNull()
                val completedAfterUncertainDelivery =
                    pending?.report?.closed == true
                if (!restored && !completedAfterUncertainDelivery) return
                createRunLocked()
                return
            }
            val nowMillis = clock.nowMillis()
            // With the defaults a report is due 59,000 ms after the last one, so a loop waking at
            // 59,500 ms still reports.
            val minimumDue = (heartbeatIntervalMillis - HEARTBEAT_EARLY_TOLERANCE_MILLIS)
                .coerceAtLeast(0L)
            if (nowMillis - run.lastPreparedAtMillis < minimumDue) return
            // Nothing new is queued while older reports cannot be sent; activeRun is reread
            // because a rejected report can clear it.
            if (!flushPendingLocked()) return
            val current = activeRun ?: return
            val cumulativeSeconds = cumulativeSeconds(current, nowMillis)
            val report = RuntimeRunReportV1(
                clientInstanceId = current.clientInstanceId,
                platform = "android",
                sequence = nextSequence(current.sequence),
                activeSeconds = cumulativeSeconds,
                closed = false,
            )
            // The run takes the new sequence before sending, so a later close numbers after this
            // report even if delivery fails.
            activeRun = current.copy(
                lastPreparedAtMillis = nowMillis,
                sequence = report.sequence,
            )
            persistAndSendLocked(
                report = report,
                runId = current.runId,
                acknowledgedActiveSeconds = current.acknowledgedActiveSeconds,
            )
        }
    }

    // A random UUID string satisfies RUN_ID; the zero-second report with sequence 0 opens the run
    // on the server.
    private suspend fun createRunLocked() {
        val clientInstanceId = clientIdentity.clientId()
        val now = clock.nowMillis()
        val run = ActiveRun(
            runId = UUID.randomUUID().toString(),
            clientInstanceId = clientInstanceId,
            startedAtMillis = now,
            lastPreparedAtMillis = now,
        )
        activeRun = run
        val report = RuntimeRunReportV1(
            clientInstanceId = clientInstanceId,
            platform = "android",
            sequence = 0,
            activeSeconds = 0,
            closed = false,
        )
        persistAndSendLocked(report, run.runId, acknowledgedActiveSeconds = 0)
    }

    // Returns true when no older run blocks a new one. If the whole queue can be sent and the head
    // run's last report was not a close, a close with the next sequence and the same seconds is
    // sent, and the result is whether it left the queue. If sending fails, a close is queued
    // locally instead and false is returned.
    private suspend fun restorePreviousRunLocked(): Boolean {
        val current = requireNotNull(persisted)
        // Resume the oldest stored run before a new one is created.
        val orphan = current.reports().firstOrNull() ?: return true
        val orphanBatch = current.reports().takeWhile { it.runId == orphan.runId }
        val orphanFinal = orphanBatch.last()
        if (flushPendingLocked()) {
            if (orphanFinal.report.closed) return true
            val closeReport = orphanFinal.report.copy(
                sequence = nextSequence(orphanFinal.report.sequence),
                closed = true,
            )
            persistAndSendLocked(
                report = closeReport,
                runId = orphan.runId,
                acknowledgedActiveSeconds = orphanFinal.report.activeSeconds,
            )
        } else {
            if (orphanFinal.report.closed) return false
            // If the queue is full and its oldest run is still open, enqueue refuses this close,
            // and the next tick tries again.
            enqueuePendingLocked(
                orphan.copy(
                    report = orphanFinal.report.copy(
                        sequence = nextSequence(orphanFinal.report.sequence),
                        closed = true,
                    ),
                    acknowledgedActiveSeconds = orphanFinal.acknowledgedActiveSeconds,
                ),
            )
            updateDisplayLocked()
            return false
        }
        val acknowledged = requireNotNull(persisted)
        return acknowledged.reports().none { it.runId == orphan.runId }
    }

    // Sends a close carrying the seconds so far, then forgets the run whether or not the send
    // worked; a failed close stays queued. discardPending then drops the queue for every run.
    private suspend fun closeActiveRunLocked(discardPending: Boolean) {
        run closeRun@{
            val run = activeRun ?: return@closeRun
            val nowMillis = clock.nowMillis()
            val closeReport = RuntimeRunReportV1(
                clientInstanceId = run.clientInstanceId,
                platform = "android",
                sequence = nextSequence(run.sequence),
                activeSeconds = cumulativeSeconds(run, nowMillis),
                closed = true,
            )
            activeRun = run.copy(
                lastPreparedAtMillis = nowMillis,
                sequence = closeReport.sequence,
            )
            persistAndSendLocked(
                report = closeReport,
                runId = run.runId,
                acknowledgedActiveSeconds = run.acknowledgedActiveSeconds,
            )
            activeRun = null
        }
        if (discardPending && persisted?.let { it.reports().isNotEmpty() } == true) {
            persistLocked(persisted!!.withReports(emptyList()))
        }
        updateDisplayLocked(
            forceNotRunning = true,
            hideUnacknowledged = discardPending,
        )
    }

    private suspend fun persistAndSendLocked(
        report: RuntimeRunReportV1,
        runId: String,
        acknowledgedActiveSeconds: Long,
    ) {
        enqueuePendingLocked(
            RuntimePendingReportV1(
                runId = runId,
                report = report,
                acknowledgedActiveSeconds = acknowledgedActiveSeconds
                    .coerceAtMost(report.activeSeconds),
            ),
        )
        updateDisplayLocked()
        flushPendingLocked()
    }

    // Returns whether the report ends up stored. The same run and sequence is never added twice
    // and counts as stored only if identical. When full, the oldest run's leading reports are
    // evicted only if their last is a close, otherwise the new report is refused: 32 queued with
    // the first 5 from a closed run leaves 28.
    private suspend fun enqueuePendingLocked(value: RuntimePendingReportV1): Boolean {
        val current = requireNotNull(persisted)
        val existing = current.reports()
        val duplicate = existing.firstOrNull {
            it.runId == value.runId &&
                it.report.sequence == value.report.sequence
        }
        if (duplicate != null) return duplicate == value
        val retained = if (existing.size >= MAX_PENDING_REPORTS) {
            // Evict only the oldest run, and only once it is closed.
            val oldestRunId = existing.first().runId
            val archivedBatch = existing.takeWhile { it.runId == oldestRunId }
            if (archivedBatch.last().report.closed) {
                existing.drop(archivedBatch.size)
            } else {
                return false
            }
        } else {
            existing
        }
        persistLocked(current.withReports(retained + value))
        return true
    }

    // Sends reports head first until the queue is empty (true) or a send fails (false). Each
    // success removes the head and adopts the server summary unless its total is lower than the
    // stored one.
    private suspend fun flushPendingLocked(): Boolean {
        while (true) {
            val current = requireNotNull(persisted)
            val pending = current.pending ?: return true
            try {
                val response = remote.report(pending.runId, pending.report)
                val latest = requireNotNull(persisted)
                persistLocked(
                    latest.copy(
                        summary = response.summary
                            .takeIf { it.totalSeconds >= latest.summary.totalSeconds }
                            ?: latest.summary,
                    ).withReports(
                        latest.reports().drop(1),
                    ),
                )
                // The active run's acknowledged seconds never fall below a value already recorded.
                activeRun?.takeIf { it.runId == pending.runId }?.let {
                    activeRun = it.copy(
                        acknowledgedActiveSeconds = maxOf(
                            it.acknowledgedActiveSeconds,
                            response.run.activeSeconds,
                        ),
                    )
                }
                updateDisplayLocked()
            } catch (exception: ApiException) {
                if (exception.status == 401) {
                    // Stay suspended unless a session is still available.
                    authSuspended = !remote.hasSession()
                    updateDisplayLocked()
                    return false
                }
                // These statuses reject the run itself: all its reports are dropped and, if it is
                // the active run, it is forgotten so a later tick can start anew.
                if (exception.status in setOf(400, 409, 422)) {
                    val latest = requireNotNull(persisted)
                    persistLocked(
                        latest.withReports(
                            latest.reports().filterNot { it.runId == pending.runId },
                        ),
                    )
                    if (activeRun?.runId == pending.runId) activeRun = null
                    updateDisplayLocked()
                    return false
                }
                // Any other failure keeps the head report for a later retry.
                updateDisplayLocked()
                return false
            } catch (exception: CancellationException) {
                throw exception
            } catch (_: Exception) {
                updateDisplayLocked()
                return false
            }
        }
    }

    // The summary is fetched before the mutex is taken.
    private suspend fun refreshServerSummary() {
        // Skipped in the background, while suspended or without a session; any fetch failure
        // leaves the stored summary unchanged.
        if (!foreground || authSuspended || !remote.hasSession()) return
        val expectedAccountId = authenticatedAccountId ?: remote.accountId() ?: return
        val summary = try {
            remote.summary()
        } catch (_: ApiException) {
            return
        } catch (exception: CancellationException) {
            throw exception
        } catch (_: Exception) {
            return
        }
        mutex.withLock {
            if (authSuspended || !foreground) return
            val currentAccountId = authenticatedAccountId ?: remote.accountId()
            // The reply is dropped if the account changed while the fetch was in flight.
            if (currentAccountId != expectedAccountId) return
            prepareAccountLocked(expectedAccountId)
            val current = requireNotNull(persisted)
            // An equal total is accepted so per-platform figures can still update.
            if (summary.totalSeconds >= current.summary.totalSeconds) {
                persistLocked(current.copy(summary = summary))
            }
            updateDisplayLocked()
        }
    }

    // State of another account, or of none, is replaced by an empty state for this account,
    // dropping its queue and the in-memory run.
    private suspend fun prepareAccountLocked(accountId: String) {
        val current = loadLocked()
        if (current.accountId != accountId) {
            activeRun = null
            persistLocked(RuntimePersistentStateV1(accountId = accountId))
        }
        updateDisplayLocked()
    }

    private suspend fun loadLocked(): RuntimePersistentStateV1 {
        persisted?.let { return it }
        // Undecodable JSON or state failing validPersistentState falls back to a default state.
        val raw = storage.read().orEmpty()
        val decoded = runCatching {
            json.decodeFromString<RuntimePersistentStateV1>(raw)
        }.getOrNull()
        val loaded = decoded
            ?.takeIf { it.validPersistentState() }
            ?: RuntimePersistentStateV1()
        persisted = loaded
        if (raw.isNotBlank() && loaded.accountId == null) {
            // Stored data without an account is cleared.
            storage.write("")
        }
        return loaded
    }

    // The cache changes first, and the whole state is rewritten as JSON on every change.
    private suspend fun persistLocked(value: RuntimePersistentStateV1) {
        persisted = value
        storage.write(json.encodeToString(value))
    }

    // Unacknowledged time per run is the largest gap between reported and acknowledged seconds,
    // since reports are cumulative and summing them would count seconds twice; the active run adds
    // its live count. Reports of 120 and 180 s acknowledged to 60, with the run now at 200 s, give
    // 140.
    private fun updateDisplayLocked(
        forceNotRunning: Boolean = false,
        hideUnacknowledged: Boolean = false,
    ) {
        val current = persisted ?: RuntimePersistentStateV1()
        val run = activeRun
        val unacknowledged = if (hideUnacknowledged) {
            0L
        } else {
            val pendingByRun = current.reports()
                .groupBy { it.runId }
                .mapValues { (_, batch) ->
                    batch.maxOf {
                        (it.report.activeSeconds - it.acknowledgedActiveSeconds)
                            .coerceAtLeast(0L)
                    }
                }.toMutableMap()
            run?.let {
                val prepared = cumulativeSeconds(it, clock.nowMillis())
                pendingByRun[it.runId] = maxOf(
                    pendingByRun[it.runId] ?: 0L,
                    (prepared - it.acknowledgedActiveSeconds).coerceAtLeast(0L),
                )
            }
            // safeAdd saturates instead of overflowing when many large runs are summed.
            pendingByRun.values.fold(0L) { total, seconds -> total.safeAdd(seconds) }
        }
        val confirmed = current.summary.totalSeconds.coerceAtLeast(0)
        mutableState.value = AccountRuntimeState(
            confirmedSeconds = confirmed,
            unacknowledgedSeconds = unacknowledged,
            runtimeSeconds = confirmed.safeAdd(unacknowledged),
            windowsSeconds = current.summary.platforms.windows.seconds,
            androidSeconds = current.summary.platforms.android.seconds,
            running = !forceNotRunning &&
                foreground &&
                run != null &&
                !authSuspended,
        )
    }

    // Whole seconds since the start, rounded down, and 0 if the clock reads earlier: 90,500 ms
    // gives 90.
    private fun cumulativeSeconds(run: ActiveRun, nowMillis: Long): Long {
        val elapsedMillis = (nowMillis - run.startedAtMillis).coerceAtLeast(0L)
        // A single run counts at most MAX_RUN_SECONDS.
        return (elapsedMillis / 1_000L).coerceAtMost(MAX_RUN_SECONDS)
    }

    // Accepts stored state only with schema version 1, matching ids, non-negative totals,
    // parseable timestamps, at most MAX_PENDING_REPORTS android reports with seconds in range and
    // acknowledged at most reported, and rising sequences between adjacent reports of one run.
    private fun RuntimePersistentStateV1.validPersistentState(): Boolean {
        if (schemaVersion != 1 || summary.schemaVersion != 1) return false
        if (accountId != null && !ACCOUNT_ID.matches(accountId)) return false
        if (summary.totalSeconds < 0 ||
            summary.platforms.windows.seconds < 0 ||
            summary.platforms.android.seconds < 0 ||
            !summary.confirmedAt.validInstant() ||
            !summary.platforms.windows.lastActiveAt.validOptionalInstant() ||
            !summary.platforms.android.lastActiveAt.validOptionalInstant()
        ) return false
        val pendingBatches = reports()
        if (pendingBatches.size > MAX_PENDING_REPORTS) return false
        if (pending == null && queuedReports.isNotEmpty()) return false
        if (pendingBatches.any { value ->
                !RUN_ID.matches(value.runId) ||
                    !CLIENT_ID.matches(value.report.clientInstanceId) ||
                    value.report.platform != "android" ||
                    value.report.sequence < 0 ||
                    value.report.activeSeconds !in
                    0..MAX_RUN_SECONDS ||
                    value.acknowledgedActiveSeconds !in
                    0..value.report.activeSeconds
            }
        ) return false
        return pendingBatches.zipWithNext().none { (previous, next) ->
            previous.runId == next.runId &&
                previous.report.sequence >= next.report.sequence
        }
    }

    // Throws at Int.MAX_VALUE instead of wrapping to a negative sequence.
    private fun nextSequence(current: Int): Int {
        check(current < Int.MAX_VALUE) {
            "Runtime sequence is exhausted"
        }
        return current + 1
    }

    // Saturates for non-negative operands: Long.MAX_VALUE - 5 plus 10 gives Long.MAX_VALUE.
    private fun Long.safeAdd(other: Long): Long =
        if (Long.MAX_VALUE - this >= other) this + other else Long.MAX_VALUE

    private fun String?.validOptionalInstant(): Boolean =
        this == null || validInstant()

    private fun String.validInstant(): Boolean =
        runCatching { Instant.parse(this) }.isSuccess

    private companion object {
        /**
         * A heartbeat report is due every 60 s, and the tolerance lets it arrive 1 s early.
         */
        const val HEARTBEAT_INTERVAL_MILLIS = 60_000L
        const val HEARTBEAT_EARLY_TOLERANCE_MILLIS = 1_000L
        const val DISPLAY_INTERVAL_MILLIS = 1_000L
        const val MAX_PENDING_REPORTS = 32
        const val MAX_RUN_SECONDS = 31_536_000L
        /**
         * Account ids have 3 to 64 characters, run ids 8 to 64 and client ids 8 to 128, starting
         * with a letter or digit.
         */
        val ACCOUNT_ID = Regex("^[A-Za-z0-9][A-Za-z0-9_-]{2,63}$")
        val RUN_ID = Regex("^[A-Za-z0-9][A-Za-z0-9_-]{7,63}$")
        val CLIENT_ID = Regex("^[A-Za-z0-9][A-Za-z0-9_-]{7,127}$")
    }
}

/**
 * The queue in send order: pending first, then queuedReports.
 */
internal fun RuntimePersistentStateV1.reports(): List<RuntimePendingReportV1> =
    listOfNotNull(pending) + queuedReports

/**
 * The inverse of reports(): an empty list clears both fields.
 */
internal fun RuntimePersistentStateV1.withReports(
    reports: List<RuntimePendingReportV1>,
): RuntimePersistentStateV1 = copy(
    pending = reports.firstOrNull(),
    queuedReports = reports.drop(1),
)
