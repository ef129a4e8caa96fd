/*
 * Fixes the ordering that SemanticVersion.isAtLeast applies, and checks that it returns false
 * whenever either side cannot be parsed.
 */
package com.sysano.loader.data.release

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class SemanticVersionTest {
    @Test
    fun preReleasesRankBelowTheirRelease() {
        assertFalse(SemanticVersion.isAtLeast(current = "2.1.0-rc.31", minimum = "2.1.0"))
        assertTrue(SemanticVersion.isAtLeast(current = "2.1.0", minimum = "2.1.0-rc.31"))
        assertTrue(SemanticVersion.isAtLeast(current = "2.1.0-rc.31", minimum = "2.1.0-rc.31"))
        // Numeric identifiers compare as numbers: rc.31 is newer than rc.4.
        assertTrue(SemanticVersion.isAtLeast(current = "2.1.0-rc.31", minimum = "2.1.0-rc.4"))
        // When the leading identifiers are equal, the shorter pre-release list ranks lower, so rc
        // is below rc.1.
        assertFalse(SemanticVersion.isAtLeast(current = "2.1.0-rc", minimum = "2.1.0-rc.1"))
        // Components compare as numbers: 10 is above 9, although "10" sorts before "9" as text.
        assertTrue(SemanticVersion.isAtLeast(current = "2.10.0", minimum = "2.9.9"))
    }

    @Test
    fun unreadableVersionNeverPasses() {
        assertFalse(SemanticVersion.isAtLeast(current = "2.1.0-rc.31", minimum = "latest"))
        // A two-part version does not parse, so it fails even against a lower minimum.
        assertFalse(SemanticVersion.isAtLeast(current = "2.1", minimum = "1.0.0"))
    }
}
