/*
 * Pins the hex helpers: stripHexPrefix removes a lowercase 0x but leaves 0X, toHexIntOrNull needs
 * the prefix removed first, isHexString accepts a 0x prefix but rejects 0X and non-hex letters,
 * and an empty string is not alphanumeric.
 */
package com.brivitra.patientengagement.core.extensions

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** Hex-string rules the Bluetooth parsing rests on. */
class StringExtensionsTest {
    @Test
    fun hexRules() {
        assertEquals("1F", "0x1F".stripHexPrefix())
        assertEquals("0X1F", "0X1F".stripHexPrefix())
        assertEquals(0x1F, "0x1F".stripHexPrefix().toHexIntOrNull())
        assertNull("0x1F".toHexIntOrNull())
        assertTrue("0xA0ff".isHexString())
        assertFalse("0X1F".isHexString())
        assertFalse("12g4".isHexString())
        assertTrue("Ab3".isAlphanumericString())
        assertFalse("".isAlphanumericString())
    }
}
