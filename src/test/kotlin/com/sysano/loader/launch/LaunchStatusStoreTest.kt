/*
 * Checks how OverlayLaunchDiagnostics turns boot-log lines into error codes and readiness
 * decisions, and how LaunchStatusStore carries those codes into its snapshot. The store is shared
 * state, so it is reset after each test.
 */
package com.sysano.loader.launch

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class LaunchStatusStoreTest {
    /**
     * The store keeps its state between calls, so without this reset one test's trace and error
     * would leak into the next.
     */
    @After fun reset() = LaunchStatusStore.reset()

    @Test
    fun launchErrorsCarryTheirDiagnosticIntoTheSnapshot() {
        // The version passed here shows up in the support trace as loader=<version>.
        LaunchStatusStore.beginTrace("2.1.0-rc.31")
        // The raw lines include a bridge key, a milestone line, a blank line and a BEL control
        // character.
        val bootLog = OverlayLaunchDiagnostics.sanitizeLog(
            listOf("start --bridge-key 00ff", "milestone=bridge_bind", "", "fatal: surface lost\u0007"),
        )
        LaunchStatusStore.update(LaunchStage.ERROR, OverlayLaunchDiagnostics.error("WC-A-1012", bootLog), 1f)

        val snapshot = LaunchStatusStore.state.value
        // The snapshot's diagnostic pairs the code with the milestone named in the log,
        // bridge_bind.
        assertEquals(LaunchDiagnostic("WC-A-1012", "bridge_bind"), snapshot.diagnostic)
        assertFalse("the bridge key stays out of the message", "00ff" in snapshot.message)
        assertTrue(snapshot.supportTrace.contains("loader=2.1.0-rc.31"))

        // Free-text failures (an unsupported device, a root refusal) carry no diagnostic code.
        LaunchStatusStore.update(LaunchStage.ERROR, "Root access was denied", 1f)
        assertNull(LaunchStatusStore.state.value.diagnostic)
    }

    @Test
    fun readinessDecisionsFollowTheBootLog() {
        with(OverlayLaunchDiagnostics) {
            // A false in either flag refuses, null in the second flag does not, and the status
            // text does not override two trues.
            assertTrue(isBridgeRuntimeReady(true, true, "starting"))
            assertFalse(isBridgeRuntimeReady(true, false, "ready"))
            assertTrue(isBridgeRuntimeReady(true, null, "ready"))
            assertFalse(isBridgeRuntimeReady(false, true, "ready"))

            // A user stop gives no code, an explicit error_code in the line wins, and any other
            // crash text gives WC-A-1012.
            assertNull(startupProcessExitCode("exit reason=stopped_by_user"))
            assertEquals("WC-N-2001", startupProcessExitCode("error_code=WC-N-2001 | fatal"))
            assertEquals("WC-A-1012", startupProcessExitCode("segmentation fault"))

            // A log showing the process was listening gives WC-A-1014, and an empty log gives
            // WC-A-1013.
            assertEquals("WC-A-1014", readinessTimeoutCode("overlay stand-in listening on 127.0.0.1:4000"))
            assertEquals("WC-A-1013", readinessTimeoutCode(""))

            // Blank lines are skipped and surrounding spaces are trimmed.
            assertEquals(4242, parsePid(listOf("", " 4242 ")))
            assertEquals(OverlayProcessState.DEAD, parseProcessState(listOf("dead")))
            // Output that is not a recognised state, such as a shell error, maps to UNKNOWN.
            assertEquals(OverlayProcessState.UNKNOWN, parseProcessState(listOf("sh: kill: denied")))
        }
    }
}
