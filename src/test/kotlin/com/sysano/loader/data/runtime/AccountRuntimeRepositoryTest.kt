/*
 * Drives AccountRuntimeRepository against a MockWebServer that models the runtime API: token
 * refresh, runs whose report sequence must rise, and a running total of credited seconds. An
 * AtomicLong serves as the repository's clock. A test adds milliseconds to it, then polls with
 * waitFor until the background coroutines have sent the expected report or published the expected
 * state. The server records each accepted report as a runId/report pair, and the preferences state
 * shows what is still queued. Setup clears stored state and signs in before the repository is
 * built. Teardown cancels the repository's scope before shutting the server down.
 */
package com.sysano.loader.data.runtime

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.sysano.loader.data.PreferencesRepository
import com.sysano.loader.data.auth.StoredSession
import com.sysano.loader.data.auth.TokenVault
import com.sysano.loader.data.network.RuntimeRunReportV1
import com.sysano.loader.data.network.SysanoApi
import java.time.Instant
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import okhttp3.OkHttpClient
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AccountRuntimeRepositoryTest {
    /**
     * One instance serves the API client, the repository, the stored state and the server's
     * decoding, so every side reads and writes the same shapes.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        explicitNulls = false
        encodeDefaults = true
    }
    private val context = ApplicationProvider.getApplicationContext<Application>()
    private val server = MockWebServer()
    private val runtimeServer = RuntimeServer()
    /**
     * Only differences matter. Adding 125,400 ms later shows up as 125 active seconds.
     */
    private val clock = AtomicLong(1_000_000L)
    /**
     * The repository's loops run on Dispatchers.Default, off the test thread, which is why every
     * check polls. SupervisorJob keeps one failed child from cancelling the rest.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val vault = TokenVault(context, json)
    private val preferences = PreferencesRepository(context)
    private lateinit var runtime: AccountRuntimeRepository

    @Before
    fun start() = runBlocking {
        // The dispatcher is set before start so that every request, including the first, goes
        // through RuntimeServer.
        server.dispatcher = runtimeServer
        server.start()
        // Stored state is blanked so that no queued reports carry over from an earlier test.
        preferences.writeRuntimeState("")
        // The session is saved before the API and repository are built, so the first runtime call
        // can refresh it into an access token.
        signIn("refresh-1")
        val api = SysanoApi(server.url("/").toString(), OkHttpClient(), json, vault, allowInsecureLoopbackForTests = true)
        // Joined as AppContainer joins it, with a clock and intervals the test controls.
        runtime = AccountRuntimeRepository(
            remote = ApiRuntimeRemote(api),
            clientIdentity = PreferencesRuntimeClientIdentity(preferences),
            storage = PreferencesRuntimeStateStorage(preferences),
            json = json,
            clock = ElapsedRealtimeClock { clock.get() },
            scope = scope,
            heartbeatIntervalMillis = 100L,
            displayIntervalMillis = 50L,
        )
    }

    @After
    fun stop() {
        // The scope is cancelled first, so the heartbeat and display loops stop before the server
        // they talk to goes away.
        scope.cancel()
        server.shutdown()
    }

    @Test
    fun runIsRegisteredHeartbeatedAndClosed() {
        // Foregrounding registers a run. Its first report has sequence 0 and 0 active seconds.
        runtime.onAppForegrounded()
        val registered = waitFor { runtimeServer.reports.firstOrNull() }
        assertEquals(0, registered.second.sequence)
        assertEquals(0L, registered.second.activeSeconds)
        val runId = registered.first

        // 125.4 s pass, and the report waited for carries 125 whole seconds. The same run ID shows
        // it is still the same run.
        clock.addAndGet(125_400L)
        val heartbeat = waitFor { runtimeServer.reports.lastOrNull()?.takeIf { it.second.activeSeconds == 125L } }
        assertEquals(runId, heartbeat.first)
        assertFalse(heartbeat.second.closed)
        waitFor { runtime.state.value.takeIf { it.running && it.runtimeSeconds == 125L } }

        // Ten more seconds make the close report 135 s, and that close report ends the run.
        clock.addAndGet(10_000L)
        runtime.onAppBackgrounded()
        val closed = waitFor { runtimeServer.reports.lastOrNull()?.takeIf { it.second.closed } }
        assertEquals(runId, closed.first)
        assertEquals(135L, closed.second.activeSeconds)
        // Everything was acknowledged: the server total is shown and nothing is left queued.
        val state = waitFor { runtime.state.value.takeIf { !it.running && it.unacknowledgedSeconds == 0L } }
        assertEquals(135L, state.confirmedSeconds)
        assertEquals(135L, state.runtimeSeconds)
        assertEquals(emptyList<RuntimePendingReportV1>(), storedQueue())
    }

    @Test
    fun unauthorizedKeepsTheReportAndConflictStartsANewRun() = runBlocking {
        runtime.onAppForegrounded()
        val runId = waitFor { runtimeServer.reports.firstOrNull() }.first

        // 401: the session is gone, the heartbeat stays queued and nothing more is sent.
        runtimeServer.revokeSessions()
        clock.addAndGet(60_000L)
        waitFor { storedQueue().firstOrNull()?.takeIf { it.report.activeSeconds == 60L } }
        waitFor { runtime.state.value.takeIf { !it.running } }
        // The report count is taken and then checked after 400 ms, four heartbeat intervals. An
        // unchanged count shows nothing was retried while signed out.
        val sentWhileSignedOut = runtimeServer.reports.size
        Thread.sleep(400)
        assertEquals(sentWhileSignedOut, runtimeServer.reports.size)

        // After signing in again the kept report is delivered for the same run.
        signIn("refresh-2")
        // After this call the queued 60 s report is sent under the same runId.
        runtime.authenticated("prf_alpha", 0L)
        val delivered = waitFor { runtimeServer.reports.lastOrNull()?.takeIf { it.second.activeSeconds == 60L } }
        assertEquals(runId, delivered.first)

        // 409: the server refuses the run; its reports are dropped and a new run is registered.
        runtimeServer.closeOnServer(runId)
        // The clock moves on, so the next report differs from the stored one. An identical resend
        // would be answered as a duplicate, not as a conflict.
        clock.addAndGet(1_000L)
        val next = waitFor { runtimeServer.reports.lastOrNull()?.takeIf { it.first != runId } }
        assertNotEquals(runId, next.first)
        // The new run starts again at sequence 0.
        assertEquals(0, next.second.sequence)
        assertTrue(storedQueue().none { it.runId == runId })
    }

    @Test
    fun orphanedRunIsClosedWithoutCountingItsSecondsTwice() = runBlocking {
        // Left queued by an earlier process: the run's registration and a 60 s heartbeat.
        val orphan = "orphan-run-0001"
        // Builds a queued, unclosed android report for the orphan run with the given sequence and
        // seconds.
        fun queued(sequence: Int, seconds: Long) =
            RuntimePendingReportV1(orphan, RuntimeRunReportV1("client-instance-01", "android", sequence, seconds, false), 0L)
        // The state is written before foregrounding, so the repository finds the orphan's two
        // reports when it starts.
        preferences.writeRuntimeState(
            json.encodeToString(
                RuntimePersistentStateV1.serializer(),
                RuntimePersistentStateV1(accountId = "prf_alpha").withReports(listOf(queued(0, 0L), queued(1, 60L))),
            ),
        )
        // The server now answers 503 to every closed report before changing anything, so the close
        // report stays queued.
        runtimeServer.failClosedReports = true

        runtime.onAppForegrounded()
        // Both are delivered; the close report that follows fails and stays queued.
        val close = waitFor { storedQueue().firstOrNull()?.takeIf { it.runId == orphan && it.report.closed } }
        // The close report follows sequences 0 and 1 as sequence 2. It repeats the last total of
        // 60 s, because the server credits only the rise over the previous report.
        assertEquals(2, close.report.sequence)
        assertEquals(60L, close.report.activeSeconds)
        // The server credited 0 s for sequence 0 and 60 s for sequence 1, so its summary total is
        // 60.
        waitFor { runtime.state.value.takeIf { it.confirmedSeconds == 60L } }
        // This gives the loops time to republish state after the failed close, before the final
        // values are read.
        Thread.sleep(200)
        // The server already confirmed those 60 s: they are not shown a second time as unacknowledged.
        assertEquals(0L, runtime.state.value.unacknowledgedSeconds)
        assertEquals(60L, runtime.state.value.runtimeSeconds)
    }

    /**
     * The token becomes valid on the server, and a session for prf_alpha expiring in one day is
     * stored in the vault.
     */
    private fun signIn(refreshToken: String) {
        runtimeServer.validRefreshTokens += refreshToken
        vault.saveSession(StoredSession(refreshToken, Instant.now().plusSeconds(86_400).toString(), "prf_alpha"))
    }

    /**
     * A blank string means nothing is stored, so the queue is empty. runBlocking lets the polling
     * lambdas call this from plain code.
     */
    private fun storedQueue(): List<RuntimePendingReportV1> = runBlocking {
        val raw = preferences.readRuntimeState()
        if (raw.isBlank()) emptyList() else json.decodeFromString<RuntimePersistentStateV1>(raw).reports()
    }

    /**
     * Polls every 20 ms, by wall-clock time and not the test clock, for up to 15 s. It returns the
     * first non-null value or fails the test with an AssertionError.
     */
    private fun <T : Any> waitFor(condition: () -> T?): T {
        val deadline = System.currentTimeMillis() + 15_000L
        while (System.currentTimeMillis() < deadline) {
            condition()?.let { return it }
            Thread.sleep(20)
        }
        throw AssertionError("condition not met in time")
    }

    /** The runtime side of the API: tokens, and runs whose sequence must rise until they close. */
    private inner class RuntimeServer : Dispatcher() {
        val validRefreshTokens = mutableSetOf<String>()
        /**
         * Volatile because the test thread sets it while dispatch reads it on a server thread.
         */
        @Volatile var failClosedReports = false
        /**
         * Synchronized because the test thread reads it while dispatch appends to it.
         */
        val reports = java.util.Collections.synchronizedList(mutableListOf<Pair<String, RuntimeRunReportV1>>())
        private val accessTokens = mutableSetOf<String>()
        private val runs = mutableMapOf<String, RuntimeRunReportV1>()
        /**
         * The sum of credited seconds across all runs, reported in every summary.
         */
        private var totalSeconds = 0L

        @Synchronized
        fun revokeSessions() {
            validRefreshTokens.clear()
            accessTokens.clear()
        }

        @Synchronized
        fun closeOnServer(runId: String) {
            // getValue throws if the server has never seen the run.
            runs[runId] = runs.getValue(runId).copy(closed = true)
        }

        @Synchronized
        override fun dispatch(request: RecordedRequest): MockResponse {
            val path = request.requestUrl!!.encodedPath
            val body = request.body.readUtf8()
            // The refresh token is echoed back unchanged. Only a fresh access token is issued.
            if (path == "/v1/auth/refresh") {
                val refresh = json.decodeFromString<Map<String, String>>(body).getValue("refreshToken")
                if (refresh !in validRefreshTokens) return error(401, "AUTH_INVALID")
                // The counter makes every access token unique, for example access-1-refresh-1 for
                // the first one.
                val access = "access-${accessTokens.size + 1}-$refresh"
                accessTokens += access
                return ok(
                    """{"accessToken":"$access","accessTokenExpiresAt":"${Instant.now().plusSeconds(900)}",""" +
                        """"refreshToken":"$refresh","refreshTokenExpiresAt":"${Instant.now().plusSeconds(86_400)}"}""",
                )
            }
            // Every path other than refresh needs an access token issued since the last
            // revokeSessions.
            if (request.getHeader("Authorization")?.removePrefix("Bearer ") !in accessTokens) return error(401, "AUTH_REQUIRED")
            if (path == "/v1/runtime" && request.method == "GET") return ok(summary())
            val runId = path.removePrefix("/v1/runtime/runs/")
            // runId equals path when the runs prefix is absent, so any other path or method gets
            // 404.
            if (request.method != "PUT" || runId == path) return error(404, "NOT_FOUND")
            val report = json.decodeFromString<RuntimeRunReportV1>(body)
            if (report.closed && failClosedReports) return error(503, "UNAVAILABLE")
            val previous = runs[runId]
            // The last report sent again (its answer lost, or its send cancelled) is a duplicate, as the API answers it.
            val duplicate = previous == report
            // Without this exact match, a report for a closed run, or one whose sequence does not
            // rise, gets 409.
            if (!duplicate && previous != null && (previous.closed || previous.sequence >= report.sequence)) {
                return error(409, "RUN_CONFLICT")
            }
            // Only the rise is credited. For example, a previous 60 s and a new 135 s credit 75 s,
            // and a run's first report credits all its seconds.
            val credited = if (duplicate) 0L else report.activeSeconds - (previous?.activeSeconds ?: 0L)
            // Duplicates leave the totals and the reports list unchanged, so tests see each
            // accepted report once.
            if (!duplicate) {
                totalSeconds += credited
                runs[runId] = report
                reports += runId to report
            }
            return ok(
                """{"schemaVersion":1,"run":{"runId":"$runId","sequence":${report.sequence},""" +
                    """"activeSeconds":${report.activeSeconds},"creditedSeconds":$credited,"closed":${report.closed},""" +
                    """"duplicate":$duplicate,"acceptedAt":"${Instant.now()}"},"summary":${summary()}}""",
            )
        }

        /**
         * All credited seconds are reported under android, and windows is always 0.
         */
        private fun summary() =
            """{"schemaVersion":1,"totalSeconds":$totalSeconds,"confirmedAt":"${Instant.now()}",""" +
                """"platforms":{"windows":{"seconds":0},"android":{"seconds":$totalSeconds}}}"""

        private fun ok(body: String) = MockResponse().setHeader("Content-Type", "application/json").setBody(body)

        /**
         * Error answers carry the code as both code and message, with no Content-Type header.
         */
        private fun error(status: Int, code: String) =
            MockResponse().setResponseCode(status).setBody("""{"error":{"code":"$code","message":"$code"}}""")
    }
}
