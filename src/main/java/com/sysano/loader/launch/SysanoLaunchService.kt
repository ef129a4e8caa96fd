package com.sysano.loader.launch

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import com.sysano.loader.BuildConfig
import com.sysano.loader.MainActivity
import com.sysano.loader.R
import com.sysano.loader.SysanoApplication
import com.sysano.loader.bridge.BridgeClient
import com.sysano.loader.bridge.BridgeSessionStore
import com.sysano.loader.data.release.BundledTesterReleaseMetadata
import com.sysano.loader.data.release.ClosedBetaReleaseMetadata
import com.sysano.loader.data.release.PreparedRelease
import com.sysano.loader.data.release.PublicReleaseMetadata
import com.sysano.loader.data.release.ReleaseVerificationException
import java.net.InetAddress
import java.net.ServerSocket
import java.security.SecureRandom
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull

class SysanoLaunchService : Service() {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val stopping = AtomicBoolean(false)
    private var launchJob: Job? = null
    private val notificationManager by lazy {
        getSystemService(NOTIFICATION_SERVICE) as NotificationManager
    }
    private val container by lazy {
        (application as SysanoApplication).container
    }
    private val rootCommands = RootCommandExecutor()

    override fun onCreate() {
        super.onCreate()
        createChannel()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action ?: ACTION_START) {
            ACTION_STOP -> stopLaunch()
            ACTION_START -> if (launchJob?.isActive != true) {
                startForeground(
                    NOTIFICATION_ID,
                    notification(getString(R.string.launch_service_idle), 0, true),
                )
                launchJob = scope.launch { runLaunch() }
            }
        }
        return START_NOT_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        launchJob?.cancel()
        BridgeSessionStore.clear()
        scope.cancel()
        super.onDestroy()
    }

    private suspend fun runLaunch() {
        stopping.set(false)
        var activeOperation = "startup"
        LaunchStatusStore.beginTrace("2.1.0-rc.31")
        LaunchStatusStore.trace("event=launch_begin tester_build=1 bundled_overlay=1")
        try {
            if (ARM64 !in Build.SUPPORTED_ABIS) {
                LaunchStatusStore.trace(
                    "event=abi_check ok=0 supported=${Build.SUPPORTED_ABIS.joinToString(",")}",
                )
                fail(getString(R.string.unsupported_device))
                return
            }
            LaunchStatusStore.trace("event=abi_check ok=1 selected=$ARM64")
            activeOperation = "root_check"
            stage(LaunchStage.CHECKING, getString(R.string.launch_checking_root), 0.08f)
            LaunchStatusStore.trace("event=root_check_begin timeout_ms=$ROOT_CHECK_TIMEOUT_MS")
            val root = rootCommand(ROOT_CHECK_TIMEOUT_MS, "id")
            LaunchStatusStore.trace(
                "event=root_check ok=${if (root.confirmsRootIdentity) 1 else 0} " +
                    "exit=${root.code} stdout_lines=${root.out.size} stderr_lines=${root.err.size}",
            )
            if (!root.confirmsRootIdentity) {
                fail(getString(R.string.launch_root_denied))
                return
            }
            activeOperation = "release_channel"
            stage(LaunchStage.DOWNLOADING, getString(R.string.launch_fetching_component), 0.16f)
            val savedChannel = LaunchReleaseChannelPolicy.savedChannelForLaunch(
                bundledTesterOverlayEnabled = BuildConfig.TESTER_BUNDLED_OVERLAY_ENABLED,
                readSavedChannel = {
                    withTimeout(PREFERENCES_READ_TIMEOUT_MS) {
                        container.preferences.values.first().releaseChannel
                    }
                },
            )
            val releaseChannel = LaunchReleaseChannelPolicy.effectiveChannel(
                savedChannel = savedChannel,
                testerBuild = BuildConfig.TESTER_BUILD,
            )
            LaunchStatusStore.trace(
                "event=release_channel saved=$savedChannel effective=$releaseChannel",
            )
            activeOperation = "release_prepare"
            LaunchStatusStore.trace(
                "event=release_prepare_begin timeout_ms=$RELEASE_PREPARE_TIMEOUT_MS",
            )
            val release = withTimeout(RELEASE_PREPARE_TIMEOUT_MS) {
                container.releases.prepareArm64(releaseChannel)
            }
            val verifiedSha256 = signedSha256(release)
            LaunchStatusStore.trace(
                "event=release_selected channel=$releaseChannel " +
                    "source=${releaseSource(release)} " +
                    "version=${release.version} " +
                    "cache=${if (release.cacheHit) "hit" else "miss"} " +
                    "sha256=$verifiedSha256",
            )
            activeOperation = "release_verify"
            stage(LaunchStage.VERIFYING, getString(R.string.launch_verifying_component), 0.62f)
            LaunchStatusStore.trace("event=release_verify_begin timeout_ms=$RELEASE_VERIFY_TIMEOUT_MS")
            withTimeout(RELEASE_VERIFY_TIMEOUT_MS) {
                runInterruptible(Dispatchers.IO) { container.releaseVerifier.verifyPreparedRelease(release) }
            }
            LaunchStatusStore.trace("event=release_verified ok=1 version=${release.version}")
            activeOperation = "previous_process_cleanup"
            stage(
                LaunchStage.INSTALLING,
                getString(R.string.launch_cleaning_previous_process),
                0.68f,
            )
            val source = release.file.absolutePath.shellQuote()
            LaunchStatusStore.trace(
                "event=overlay_previous_cleanup_begin timeout_ms=$PREVIOUS_PROCESS_CLEANUP_TIMEOUT_MS",
            )
            val previousCleanup = rootCommand(
                PREVIOUS_PROCESS_CLEANUP_TIMEOUT_MS,
                previousOverlayCleanupCommand(),
            )
            val previousCleanupDetail = OverlayLaunchDiagnostics.sanitizeLog(
                previousCleanup.out + previousCleanup.err,
            )
            LaunchStatusStore.trace(
                "event=overlay_previous_cleanup ok=${if (previousCleanup.isSuccess) 1 else 0} " +
                    "exit=${previousCleanup.code} detail=${previousCleanupDetail.ifBlank { "none" }}",
            )
            if (!previousCleanup.isSuccess) {
                fail(OverlayLaunchDiagnostics.error("WC-A-1015", previousCleanupDetail))
                return
            }
            activeOperation = "root_install"
            stage(LaunchStage.INSTALLING, getString(R.string.launch_installing_component), 0.70f)
            LaunchStatusStore.trace("event=root_install_begin timeout_ms=$INSTALL_TIMEOUT_MS")
            val install = rootCommand(
                INSTALL_TIMEOUT_MS,
                "rm -f $ROOT_TARGET $ROOT_PID_FILE $ROOT_BOOT_LOG && " +
                    "cp $source $ROOT_TARGET && " +
                    "chown root:root $ROOT_TARGET && " +
                    "chmod 700 $ROOT_TARGET && " +
                    "test -x $ROOT_TARGET",
            )
            LaunchStatusStore.trace(
                "event=root_install ok=${if (install.isSuccess) 1 else 0} " +
                    "exit=${install.code} target=$ROOT_TARGET",
            )
            if (!install.isSuccess) {
                fail(getString(R.string.launch_install_failed, install.code))
                return
            }
            activeOperation = "root_hash"
            LaunchStatusStore.trace("event=root_hash_begin timeout_ms=$ROOT_HASH_TIMEOUT_MS")
            val hash = rootCommand(
                ROOT_HASH_TIMEOUT_MS,
                "actual=\$(sha256sum $ROOT_TARGET 2>/dev/null || toybox sha256sum $ROOT_TARGET 2>/dev/null); " +
                    "actual=\${actual%% *}; echo \"\$actual\"; " +
                    "test \"\$actual\" = ${verifiedSha256.shellQuote()}",
            )
            val actual = hash.out.asSequence()
                .map { it.trim() }
                .firstOrNull { it.matches(SHA256) }
                .orEmpty()
            LaunchStatusStore.trace(
                "event=root_hash ok=${if (hash.isSuccess) 1 else 0} " +
                    "expected=$verifiedSha256 actual=${actual.ifBlank { "unavailable" }}",
            )
            if (!hash.isSuccess) {
                rootCommand(PROCESS_CHECK_TIMEOUT_MS, "rm -f $ROOT_TARGET")
                fail(OverlayLaunchDiagnostics.error("WC-A-1010"))
                return
            }
            activeOperation = "game_start"
            stage(LaunchStage.STARTING_GAME, getString(R.string.launch_starting_game), 0.78f)
            packageManager.getLaunchIntentForPackage(GAME_PACKAGE)
                ?.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED)
                ?.let { intent ->
                    runCatching { startActivity(intent) }
                    probeGameBestEffort()
                }
            activeOperation = "overlay_start"
            stage(LaunchStage.STARTING_SYSANO, getString(R.string.launch_connecting_sysano), 0.90f)

            val port = reserveLoopbackPort()
            val key = randomLaunchKey()
            rootCommand(
                PROCESS_CHECK_TIMEOUT_MS,
                "rm -f $ROOT_BOOT_LOG $ROOT_PID_FILE",
            )
            val processStart = rootCommand(
                LAUNCH_TIMEOUT_MS,
                "nohup $ROOT_TARGET --bridge-port $port --bridge-key ${key.shellQuote()} " +
                    "--trusted-overlay-input " +
                    ">$ROOT_BOOT_LOG 2>&1 & pid=\$!; echo \$pid >$ROOT_PID_FILE; echo \$pid",
            )
            LaunchStatusStore.trace(
                "event=overlay_start ok=${if (processStart.isSuccess) 1 else 0} " +
                    "exit=${processStart.code}",
            )
            if (!processStart.isSuccess) {
                fail(OverlayLaunchDiagnostics.error("WC-A-1012", bootLog()))
                return
            }
            val overlayPid = OverlayLaunchDiagnostics.parsePid(processStart.out) ?: readOverlayPid()
            LaunchStatusStore.trace(
                "event=overlay_pid ok=${if (overlayPid != null) 1 else 0} " +
                    "pid=${overlayPid ?: "unavailable"}",
            )

            if (overlayPid == null) {
                fail(OverlayLaunchDiagnostics.error("WC-A-1012", bootLog()))
                return
            }
            BridgeSessionStore.activate(port, key)
            activeOperation = "overlay_readiness"
            val readiness = waitForOverlayReady(port, key, overlayPid)
            if (readiness.ready) {
                LaunchStatusStore.trace("event=overlay_ready ok=1 process_state=alive pid=$overlayPid")
                LaunchStatusStore.update(
                    LaunchStage.READY,
                    getString(R.string.launch_sysano_connected),
                    1f,
                    canStop = true,
                    running = true,
                )
                updateNotification(getString(R.string.launch_sysano_connected), 100)
                return
            }
            if (readiness.stoppedByUser) {
                LaunchStatusStore.trace("event=overlay_stopped_by_user phase=startup")
                BridgeSessionStore.clear()
                LaunchStatusStore.reset()
                ServiceCompat.stopForeground(this@SysanoLaunchService, ServiceCompat.STOP_FOREGROUND_REMOVE)
                stopSelf()
                return
            }
            val processState = overlayProcessState(overlayPid)
            val processAlive = processState == OverlayProcessState.ALIVE
            val milestone = OverlayLaunchDiagnostics
                .lastMilestone(readiness.details) ?: "none"
            if (OverlayLaunchDiagnostics.keepProcessRunning(processAlive)) {
                LaunchStatusStore.trace(
                    "event=overlay_ready ok=0 process_kept=1 " +
                        "process_state=alive pid=$overlayPid " +
                        "code=${readiness.errorCode} milestone=$milestone",
                )
                LaunchStatusStore.update(
                    LaunchStage.READY,
                    getString(R.string.launch_sysano_started),
                    1f,
                    canStop = true,
                    running = true,
                )
                updateNotification(getString(R.string.launch_sysano_started), 100)
                return
            }
            LaunchStatusStore.trace(
                "event=overlay_ready ok=0 process_kept=0 " +
                    "process_state=${processState.traceValue} pid=$overlayPid " +
                    "code=${readiness.errorCode} milestone=$milestone",
            )
            val exitCode = if (processState == OverlayProcessState.DEAD) {
                "WC-A-1012"
            } else {
                readiness.errorCode
            }
            fail(
                OverlayLaunchDiagnostics.readinessError(
                    exitCode,
                    readiness.details,
                ),
            )
        } catch (error: TimeoutCancellationException) {
            LaunchStatusStore.trace("event=launch_timeout operation=$activeOperation")
            fail(
                OverlayLaunchDiagnostics.error(
                    "WC-A-1016",
                    "operation=$activeOperation",
                ),
            )
        } catch (error: CancellationException) {
            LaunchStatusStore.trace("event=launch_cancelled")
            BridgeSessionStore.clear()
            if (!stopping.get()) {
                LaunchStatusStore.reset()
                ServiceCompat.stopForeground(this@SysanoLaunchService, ServiceCompat.STOP_FOREGROUND_REMOVE)
                stopSelf()
            }
        } catch (error: ReleaseVerificationException) {
            fail(
                OverlayLaunchDiagnostics.error(
                    "WC-A-1009",
                    OverlayLaunchDiagnostics.sanitizeLog(
                        listOfNotNull(error.message),
                    ),
                ),
            )
        } catch (error: Exception) {
            fail(error.message?.take(160) ?: getString(R.string.launch_unknown_failure))
        }
    }

    private suspend fun probeGameBestEffort(): Boolean {
        repeat(GAME_PROBE_ATTEMPTS) {
            val result = runCatching {
                rootCommand(PROCESS_CHECK_TIMEOUT_MS, "pidof $GAME_PACKAGE")
            }.getOrNull()
            if (result?.isSuccess == true &&
                result.out.any { line -> line.trim().firstOrNull()?.isDigit() == true }
            ) {
                return true
            }
            delay(GAME_PROBE_INTERVAL_MS)
        }
        return false
    }

    private suspend fun waitForOverlayReady(
        port: Int,
        key: String,
        overlayPid: Int,
    ): OverlayReadinessResult {
        val client = BridgeClient(
            port,
            key,
            Json { ignoreUnknownKeys = true },
        )
        return try {
            withTimeoutOrNull(30_000L) {
                while (true) {
                    if (overlayProcessState(overlayPid) == OverlayProcessState.DEAD) {
                        val details = bootLog()
                        val exitCode = OverlayLaunchDiagnostics.startupProcessExitCode(details)
                        return@withTimeoutOrNull if (exitCode == null) {
                            OverlayReadinessResult.stoppedByUser(details)
                        } else {
                            OverlayReadinessResult.failure(exitCode, details)
                        }
                    }
                    val snapshot = try {
                        client.status(timeoutMillis = 2_500)
                    } catch (error: CancellationException) {
                        throw error
                    } catch (error: Exception) {
                        null
                    }
                    val runtimeReady = snapshot?.payload
                        ?.get("runtimeReady")
                        ?.let { (it as? JsonPrimitive)?.booleanOrNull }
                    val startupState = snapshot?.payload
                        ?.get("startupState")
                        ?.let { (it as? JsonPrimitive)?.contentOrNull }
                    if (OverlayLaunchDiagnostics.isBridgeRuntimeReady(
                            snapshot?.ok == true,
                            runtimeReady,
                            startupState,
                        )
                    ) {
                        return@withTimeoutOrNull OverlayReadinessResult.ready()
                    }
                    val details = bootLog()
                    if (OverlayLaunchDiagnostics.hasExplicitProcessFailure(details)) {
                        return@withTimeoutOrNull OverlayReadinessResult.failure(
                            errorCode = "WC-A-1012",
                            details = details,
                        )
                    }
                    delay(500L)
                }
                @Suppress("UNREACHABLE_CODE")
                null
            }
        } finally {
            client.close()
        } ?: run {
            val details = bootLog()
            val exitCode = OverlayLaunchDiagnostics.startupProcessExitCode(details)
            when {
                exitCode == null -> OverlayReadinessResult.stoppedByUser(details)
                OverlayLaunchDiagnostics.hasExplicitProcessFailure(details) ->
                    OverlayReadinessResult.failure(
                        errorCode = exitCode,
                        details = details,
                    )
                overlayProcessState(overlayPid) != OverlayProcessState.DEAD ->
                    OverlayReadinessResult.failure(
                        errorCode = OverlayLaunchDiagnostics.readinessTimeoutCode(details),
                        details = details,
                    )
                else -> OverlayReadinessResult.failure(
                    errorCode = exitCode,
                    details = details,
                )
            }
        }
    }

    private suspend fun readOverlayPid(): Int? {
        val result = runCatching {
            rootCommand(PROCESS_CHECK_TIMEOUT_MS, "cat $ROOT_PID_FILE 2>/dev/null || true")
        }.getOrNull()
        return OverlayLaunchDiagnostics.parsePid(result?.out.orEmpty())
    }

    private suspend fun overlayProcessState(pid: Int): OverlayProcessState {
        val result = runCatching {
            rootCommand(
                PROCESS_CHECK_TIMEOUT_MS,
                "if kill -0 $pid 2>/dev/null && test -r /proc/$pid/stat; then " +
                    "stat=\$(cat /proc/$pid/stat 2>/dev/null || true); " +
                    "tail=\${stat##*) }; state=\${tail%% *}; " +
                    "if test -n \"\$state\" && test \"\$state\" != Z; then echo alive; else echo dead; fi; " +
                    "else echo dead; fi",
            )
        }.getOrNull() ?: return OverlayProcessState.UNKNOWN
        return OverlayLaunchDiagnostics.parseProcessState(result.out + result.err)
    }

    private suspend fun bootLog(): String {
        val result = runCatching {
            rootCommand(PROCESS_CHECK_TIMEOUT_MS, "tail -n 16 $ROOT_BOOT_LOG 2>/dev/null || true")
        }.getOrNull()
        return OverlayLaunchDiagnostics.sanitizeLog(result?.out.orEmpty() + result?.err.orEmpty())
    }

    private fun stopLaunch() {
        if (!stopping.compareAndSet(false, true)) return
        LaunchStatusStore.update(LaunchStage.STOPPING, getString(R.string.launch_stopping), 0.5f, running = false)
        launchJob?.cancel()
        BridgeSessionStore.clear()
        launchJob = scope.launch {
            runCatching {
                rootCommand(
                    STOP_TIMEOUT_MS,
                    "pid=\$(cat $ROOT_PID_FILE 2>/dev/null || true); " +
                        "test -z \"\$pid\" || kill \$pid 2>/dev/null || true",
                    "pkill -f '^$ROOT_TARGET' || true",
                    "rm -f $ROOT_TARGET $ROOT_PID_FILE $ROOT_BOOT_LOG",
                )
            }
            LaunchStatusStore.reset()
            ServiceCompat.stopForeground(this@SysanoLaunchService, ServiceCompat.STOP_FOREGROUND_REMOVE)
            stopSelf()
        }
    }

    private fun stage(stage: LaunchStage, message: String, progress: Float) {
        LaunchStatusStore.update(stage, message, progress, running = true)
        updateNotification(message, (progress * 100).toInt())
    }

    private fun fail(message: String) {
        LaunchStatusStore.trace(
            "event=launch_failed message=${
                OverlayLaunchDiagnostics.sanitizeLog(listOf(message)).ifBlank {
                    "unknown"
                }
            }",
        )
        BridgeSessionStore.clear()
        LaunchStatusStore.update(LaunchStage.ERROR, message, 1f, running = false)
        updateNotification(message, 100, ongoing = false)
        ServiceCompat.stopForeground(this@SysanoLaunchService, ServiceCompat.STOP_FOREGROUND_DETACH)
        stopSelf()
    }

    private fun createChannel() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val channel = NotificationChannel(
            CHANNEL_ID,
            getString(R.string.launch_service_channel),
            NotificationManager.IMPORTANCE_LOW,
        )
        channel.description = getString(R.string.launch_service_channel_description)
        notificationManager.createNotificationChannel(channel)
    }

    private fun updateNotification(
        message: String,
        progress: Int,
        ongoing: Boolean = true,
    ) {
        notificationManager.notify(NOTIFICATION_ID, notification(message, progress, ongoing))
    }

    private fun notification(
        message: String,
        progress: Int,
        ongoing: Boolean,
    ): Notification = NotificationCompat.Builder(this, CHANNEL_ID)
        .setSmallIcon(R.drawable.ic_launcher_monochrome)
        .setContentTitle(getString(R.string.launch_service_title))
        .setContentText(message)
        .setContentIntent(
            PendingIntent.getActivity(
                this,
                0,
                Intent(this, MainActivity::class.java),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            ),
        )
        .setOnlyAlertOnce(true)
        .setOngoing(ongoing)
        .setProgress(100, progress.coerceIn(0, 100), false)
        .addAction(
            0,
            getString(R.string.launch_service_stop),
            PendingIntent.getService(
                this,
                1,
                Intent(this, SysanoLaunchService::class.java).setAction(ACTION_STOP),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            ),
        )
        .build()

    private fun reserveLoopbackPort(): Int = ServerSocket(
        0,
        1,
        InetAddress.getLoopbackAddress(),
    ).use { it.localPort }

    private suspend fun rootCommand(timeoutMillis: Long, vararg commands: String): RootCommandResult =
        rootCommands.execute(timeoutMillis, arrayOf(*commands))

    private fun randomLaunchKey(): String = ByteArray(32)
        .also(SecureRandom()::nextBytes)
        .joinToString("") { byte -> "%02x".format(byte) }

    /** Returns the signed SHA-256 digest carried by the release metadata. */
    private fun signedSha256(release: PreparedRelease): String = when (val metadata = release.metadata) {
        is PublicReleaseMetadata -> metadata.asset.sha256
        is ClosedBetaReleaseMetadata -> metadata.asset.sha256
        is BundledTesterReleaseMetadata -> metadata.pins.sha256
    }

    private fun releaseSource(release: PreparedRelease): String = when (release.metadata) {
        is PublicReleaseMetadata -> "stable_manifest"
        is ClosedBetaReleaseMetadata -> "closed_beta"
        is BundledTesterReleaseMetadata -> "bundled_tester"
    }

    private fun String.shellQuote(): String = "'${replace("'", "'\\''")}'"

    /** Kills overlay processes still running from the root target and fails if any survive. */
    private fun previousOverlayCleanupCommand(): String =
        "target=${ROOT_TARGET.shellQuote()}; " +
            "pid_file=${ROOT_PID_FILE.shellQuote()}; " +
            "is_target_pid() { pid=\"\$1\"; case \"\$pid\" in ''|*[!0-9]*) return 1 ;; esac; " +
            "cmd=\$(tr '\\000' ' ' < \"/proc/\$pid/cmdline\" 2>/dev/null || true); " +
            "exe=\$(readlink \"/proc/\$pid/exe\" 2>/dev/null || true); " +
            "case \"\$cmd\" in \"\$target\"|\"\$target \"*) ;; *) return 1 ;; esac; " +
            "case \"\$exe\" in \"\$target\"|\"\$target (deleted)\") return 0 ;; *) return 1 ;; esac; }; " +
            "find_old_overlay_pids() { candidates=\$(cat \"\$pid_file\" 2>/dev/null || true); " +
            "if command -v pgrep >/dev/null 2>&1; then candidates=\"\$candidates \$(pgrep -f \"^\$target([[:space:]]|$)\" 2>/dev/null || true)\"; fi; " +
            "seen=' '; for pid in \$candidates; do case \"\$seen\" in *\" \$pid \"*) continue ;; esac; " +
            "if is_target_pid \"\$pid\"; then echo \"\$pid\"; seen=\"\$seen\$pid \"; fi; done; }; " +
            "old=\$(find_old_overlay_pids); echo \"old_pids=\${old:-none}\"; " +
            "for pid in \$old; do kill \"\$pid\" 2>/dev/null || true; done; " +
            "survivors=''; " +
            "for wait_round in 1 2 3 4 5; do survivors=\$(find_old_overlay_pids); test -z \"\$survivors\" && break; sleep 0.2; done; " +
            "for pid in \$survivors; do kill -9 \"\$pid\" 2>/dev/null || true; done; " +
            "sleep 0.2; survivors=\$(find_old_overlay_pids); echo \"survivors=\${survivors:-none}\"; " +
            "test -z \"\$survivors\""

    companion object {
        const val ACTION_START = "com.sysano.loader.action.START"
        const val ACTION_STOP = "com.sysano.loader.action.STOP"
        private const val CHANNEL_ID = "sysano_launch_v1"
        private const val NOTIFICATION_ID = 7101
        private const val GAME_PACKAGE = "com.axlebolt.standoff2"
        private const val ARM64 = "arm64-v8a"
        private const val GAME_PROBE_ATTEMPTS = 6
        private const val GAME_PROBE_INTERVAL_MS = 350L
        private const val PREFERENCES_READ_TIMEOUT_MS = 5_000L
        private const val ROOT_CHECK_TIMEOUT_MS = 8_000L
        private const val RELEASE_PREPARE_TIMEOUT_MS = 60_000L
        private const val RELEASE_VERIFY_TIMEOUT_MS = 30_000L
        private const val PREVIOUS_PROCESS_CLEANUP_TIMEOUT_MS = 15_000L
        private const val PROCESS_CHECK_TIMEOUT_MS = 2_000L
        private const val INSTALL_TIMEOUT_MS = 20_000L
        private const val ROOT_HASH_TIMEOUT_MS = 8_000L
        private const val LAUNCH_TIMEOUT_MS = 8_000L
        private const val STOP_TIMEOUT_MS = 8_000L
        private const val ROOT_TARGET = "/data/local/tmp/sysano-arm64-v8a"
        private const val ROOT_PID_FILE = "$ROOT_TARGET.pid"
        private const val ROOT_BOOT_LOG = "$ROOT_TARGET.boot.log"
        private val SHA256 = Regex("^[0-9a-fA-F]{64}$")

        fun start(context: Context) {
            val intent = Intent(context, SysanoLaunchService::class.java)
                .setAction(ACTION_START)
            ContextCompat.startForegroundService(context, intent)
        }

        fun stop(context: Context) {
            context.startService(
                Intent(context, SysanoLaunchService::class.java).setAction(ACTION_STOP),
            )
        }
    }
}
