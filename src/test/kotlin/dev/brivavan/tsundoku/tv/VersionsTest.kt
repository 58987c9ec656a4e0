/*
 * Checks that versions compare part by part as numbers, and that a version never counts as newer
 * than itself.
 */
package dev.brivavan.tsundoku.tv

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class VersionsTest {
    @Test fun versionsCompareAsNumbersPartByPart() {
        assertEquals(listOf(2026, 11, 21), Versions.parts("2026.11.21"))
        assertTrue(Versions.newer("2026.11.21", "2026.11.9"))
        assertTrue(Versions.newer("2026.11.21.1", "2026.11.21"))
        assertFalse(Versions.newer("2026.11.21", "2026.11.21"))
        // None of these parse; the eleven-digit one matches the pattern but overflows Int.
        for (odd in listOf("", "2026.11.", "2026.11.21-rc1", "99999999999")) assertFalse(odd, Versions.newer(odd, "1"))
    }
}
