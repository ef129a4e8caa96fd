package com.sysano.loader.launch

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class OpenTargetParserTest {
    /**
     * The ids and the secret are built to fixed lengths: shr_ plus 32 characters, 43 characters,
     * and rcpt_ plus 32. The refusal of #s=short below shows that a too-short secret fails.
     */
    private val shareId = "shr_" + "A".repeat(32)
    private val secret = "s".repeat(43)
    private val receipt = "rcpt_" + "r".repeat(32)

    @Test
    fun acceptsEachLinkKind() {
        assertEquals(
            OpenTarget.PublicListing("listing-42"),
            OpenTargetParser.parse("https://api.share.example/l/listing-42"),
        )
        assertEquals(
            OpenTarget.PrivateShare(shareId, secret),
            OpenTargetParser.parse("https://api.share.example/s/$shareId#s=$secret"),
        )
        assertEquals(
            OpenTarget.PublicListing("listing-42"),
            OpenTargetParser.parse("sysano://open?listing=listing-42"),
        )
        // The link the API puts into a private-share receipt.
        assertEquals(OpenTarget.Receipt(receipt), OpenTargetParser.parse("sysano://open?receipt=$receipt"))
    }

    @Test
    fun refusesMalformedLinks() {
        // Each link is also the assertion message, so a failure names the link that parsed. The
        // cases are a wrong host, plain http, an extra query, a missing or misnamed fragment, a
        // short secret, two parameters at once, a path-like listing id, a receipt without the
        // rcpt_ prefix, and a sysano host other than open.
        listOf(
            "https://evil.example/l/listing-42",
            "http://api.share.example/l/listing-42",
            "https://api.share.example/l/listing-42?x=1",
            "https://api.share.example/s/$shareId",
            "https://api.share.example/s/$shareId#k=$secret",
            "https://api.share.example/s/$shareId#s=short",
            "sysano://open?listing=listing-42&receipt=$receipt",
            "sysano://open?listing=../etc",
            "sysano://open?receipt=listing-42",
            "sysano://auth?listing=listing-42",
        ).forEach { assertNull(it, OpenTargetParser.parse(it)) }
    }
}
