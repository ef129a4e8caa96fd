/*
 * Runs BridgeClient against an OverlayStub that serves a temporary folder and shares a key with
 * it. The first test checks that a status call and a "list" command both succeed and carry their
 * payloads. The second checks that a client holding a different key rejects the overlay's reply
 * with its own error. Each test gets its own folder and overlay, both removed in tearDown.
 */
package com.sysano.loader.bridge

import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import stubs.overlay.OverlayStub

class BridgeClientTest {
    private val root = Files.createTempDirectory("bridge").toFile()
    /**
     * A 64-character hex key that both the client and the overlay receive.
     */
    private val key = "0123456789abcdef".repeat(4)
    private val overlay = OverlayStub.start(key, root)
    private val json = Json { ignoreUnknownKeys = true }

    @After
    fun tearDown() {
        overlay.close()
        root.deleteRecursively()
    }

    @Test
    fun statusAndListAreSignedAndVerifiedBothWays() = runBlocking {
        root.resolve("library/skins").mkdirs()
        // A skin with one entry in replacements, which list must report as replacementCount 1.
        root.resolve("library/skins/my-skin.json").writeText(
            """{"id":"my-skin","kind":"skinConfig","name":"Mine","schemaVersion":2,""" +
                """"replacements":[{"slotIndex":4,"weaponId":7,"newSkinId":70}]}""",
        )
        BridgeClient(overlay.port, key, json).use { client ->
            val status = client.status()
            assertTrue(status.ok)
            assertEquals("BridgeProtocolV1", status.protocol)
            // The status payload advertises a capabilities object whose configExport value is 2.
            assertEquals(JsonPrimitive(2), (status.payload["capabilities"] as JsonObject)["configExport"])

            val listed = client.command("list", buildJsonObject { put("kind", "all") })
            assertTrue(listed.ok)
            val skin = (listed.payload["skins"] as JsonArray).single() as JsonObject
            assertEquals(JsonPrimitive("my-skin"), skin["id"])
            assertEquals(JsonPrimitive(1), skin["replacementCount"])
        }
    }

    @Test
    fun aPeerSigningWithAnotherKeyEndsInTheClientsOwnError() = runBlocking {
        // The overlay keeps signing with its own key, so the reply fails the client's check and an
        // IllegalArgumentException surfaces instead of a result.
        BridgeClient(overlay.port, "f".repeat(64), json).use { client ->
            try {
                client.status()
                fail("a reply signed with another key was accepted")
            } catch (error: IllegalArgumentException) {
                assertEquals("Bridge response signature is invalid", error.message)
            }
        }
    }
}
