/*
 * Drives SysanoLaunchService through Robolectric's service controller with a chosen list of
 * supported ABIs, and watches LaunchStatusStore as the launch moves through its stages. start sets
 * Build.SUPPORTED_ABIS, creates the service and delivers ACTION_START. runUntil then pumps the
 * main looper while shell work runs on other threads, until the awaited stage appears. Which trace
 * lines are expected depends on whether the test machine runs as root. LaunchStatusStore is global
 * state, so it is reset after each test.
 */
package com.sysano.loader.launch

import android.content.Intent
import android.os.Build
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.sysano.loader.R
import com.sysano.loader.SysanoApplication
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

/** The launch service as Android starts it, with the libsu stand-in running its commands in sh. */
@RunWith(RobolectricTestRunner::class)
class SysanoLaunchServiceTest {
    private val app = ApplicationProvider.getApplicationContext<SysanoApplication>()
    // The stand-in shell is root exactly when this machine's `id -u` is 0.
    private val root = ProcessBuilder("id", "-u").start().inputStream.bufferedReader().readText().trim() == "0"

    /**
     * Without this reset, one test's final snapshot would be the starting state the next test
     * sees.
     */
    @After fun reset() = LaunchStatusStore.reset()

    /**
     * The ABI field is set after the controller is built but before create(), so the service sees
     * the chosen list from its first callback. startCommand(0, 1) delivers the start intent with
     * start id 1.
     */
    private fun start(abis: Array<String>) = Robolectric.buildService(
        SysanoLaunchService::class.java,
        Intent(app, SysanoLaunchService::class.java).setAction(SysanoLaunchService.ACTION_START),
    ).also { ReflectionHelpers.setStaticField(Build::class.java, "SUPPORTED_ABIS", abis) }
        .create()
        .startCommand(0, 1)

    /** Runs the main looper, with its clock, alongside the shell's threads until [done]. */
    private fun runUntil(done: () -> Boolean) {
        // This is a 60-second real-time limit. The loop ends early once done holds, and the
        // assertion below fails with the last snapshot if it never did.
        val deadline = System.nanoTime() + Duration.ofSeconds(60).toNanos()
        while (!done() && System.nanoTime() < deadline) {
            // Advances the paused main looper's clock by 10 ms and runs whatever became due. The
            // sleep gives the background shell threads real time to post their results.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            Thread.sleep(10)
        }
        assertTrue("launch did not settle: ${LaunchStatusStore.state.value}", done())
    }

    @Test
    fun launchWalksItsStagesToTheAppsOwnError() {
        // arm64-v8a is first in the list, so the ABI check selects it.
        val service = start(arrayOf("arm64-v8a", "armeabi-v7a")).get()
        runUntil { LaunchStatusStore.state.value.stage == LaunchStage.ERROR }

        val snapshot = LaunchStatusStore.state.value
        assertTrue(snapshot.supportTrace.contains("event=abi_check ok=1 selected=arm64-v8a"))
        // Without root, the launch stops at the root check with the denial message. As root, it
        // passes on to read the release channel and then fails at the overlay with diagnostic code
        // WC-A-1009.
        if (root) {
            // A tester build takes its overlay from its assets, and this build ships none.
            assertTrue(snapshot.supportTrace.contains("event=root_check ok=1"))
            assertTrue(snapshot.supportTrace.contains("event=release_channel saved=stable effective=stable"))
            assertEquals("WC-A-1009", snapshot.diagnostic?.code)
            assertTrue(snapshot.message.contains("Bundled tester overlay is missing"))
        } else {
            assertTrue(snapshot.supportTrace.contains("event=root_check ok=0"))
            assertEquals(app.getString(R.string.launch_root_denied), snapshot.message)
        }
        // Either way the launch has ended: it is not running and the service stopped itself.
        assertEquals(false, snapshot.running)
        assertTrue(shadowOf(service).isStoppedBySelf)
    }

    @Test
    fun deviceWithoutArm64IsRefused() {
        // The list has no arm64 entry, so the launch fails at the ABI check, and the trace records
        // the supported list instead of a selection.
        start(arrayOf("x86_64"))
        runUntil { LaunchStatusStore.state.value.stage == LaunchStage.ERROR }

        val snapshot = LaunchStatusStore.state.value
        assertEquals(app.getString(R.string.unsupported_device), snapshot.message)
        assertTrue(snapshot.supportTrace.contains("event=abi_check ok=0 supported=x86_64"))
    }

    @Test
    fun stopEndsARunningLaunch() {
        val controller = start(arrayOf("arm64-v8a"))
        // The root check is under way when the user presses stop.
        runUntil { LaunchStatusStore.state.value.stage == LaunchStage.CHECKING }
        // Sends ACTION_STOP to the same service instance as start id 2, while the first command is
        // still working.
        controller.withIntent(
            Intent(app, SysanoLaunchService::class.java).setAction(SysanoLaunchService.ACTION_STOP),
        ).startCommand(0, 2)
        // This is checked without pumping the looper, so the stop command must set STOPPING before
        // it returns.
        assertEquals(LaunchStage.STOPPING, LaunchStatusStore.state.value.stage)

        runUntil { shadowOf(controller.get()).isStoppedBySelf }
        // After a stop, the store ends back at a default LaunchSnapshot rather than at an error.
        assertEquals(LaunchSnapshot(), LaunchStatusStore.state.value)
    }
}
