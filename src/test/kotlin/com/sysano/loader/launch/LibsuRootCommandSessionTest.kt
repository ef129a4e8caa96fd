/*
 * Runs real shell commands through LibsuRootCommandSession, built on a libsu Shell with a timeout
 * of 10, and checks one successful `id` call and one failing script. Root confirmation must match
 * this machine's own uid, so the test passes whether or not it runs as root.
 */
package com.sysano.loader.launch

import com.topjohnwu.superuser.Shell
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class LibsuRootCommandSessionTest {
    @Test
    fun rootIdentityIsReadFromTheShellOutput() = runBlocking {
        val session = LibsuRootCommandSession(Shell.Builder.create().setTimeout(10).build())
        val identity = session.execute(listOf("id"))
        assertTrue(identity.isSuccess)
        // This machine stands in for the device: it is root exactly when `id -u` says 0.
        val root = ProcessBuilder("id", "-u").start().inputStream.bufferedReader().readText().trim() == "0"
        assertEquals(root, identity.confirmsRootIdentity)

        // Both commands run in one session: the first writes to stderr and the second sets exit
        // code 3, so a single failure checks code, err and root confirmation together.
        val failed = session.execute(listOf("echo oops >&2", "exit 3"))
        assertEquals(3, failed.code)
        assertEquals(listOf("oops"), failed.err)
        assertFalse(failed.confirmsRootIdentity)
    }
}
