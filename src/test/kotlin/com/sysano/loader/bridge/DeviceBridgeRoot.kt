package com.sysano.loader.bridge

import java.io.File
import java.nio.channels.FileChannel
import java.nio.file.Path
import java.nio.file.StandardOpenOption
import stubs.overlay.OverlayStub

/**
 * The overlay's folder at the device path that the app reaches through the root shell. There is one
 * per machine, so a run of the suite in another checkout waits here until this test is done with it.
 */
internal class DeviceBridgeRoot : AutoCloseable {
    private val channel = FileChannel.open(
        Path.of(System.getProperty("java.io.tmpdir"), "sysano-bridge.lock"),
        StandardOpenOption.CREATE,
        StandardOpenOption.WRITE,
    )
    private val lock = channel.lock()
    val dir = File(OverlayStub.DEFAULT_ROOT).also { it.deleteRecursively(); it.mkdirs() }

    override fun close() {
        dir.deleteRecursively()
        lock.release()
        channel.close()
    }
}

/** The overlay stand-in running in the device folder with its bridge session active, as the app finds it after a launch. */
internal class DeviceOverlay(key: String) : AutoCloseable {
    private val bridgeRoot = DeviceBridgeRoot()
    val root = bridgeRoot.dir
    private val overlay = OverlayStub.start(key, root).also { BridgeSessionStore.activate(it.port, key) }

    override fun close() {
        BridgeSessionStore.clear()
        overlay.close()
        bridgeRoot.close()
    }
}
