/*
 * Robolectric tests that pin down how AutomationUtil expands escape sequences and builds the scan
 * preview, and which barcode types PreferencesManager reports as enabled before and after a flag
 * is saved.
 */
package com.pelroren.mobxscan.quasar.utils

import com.pelroren.mobxscan.quasar.freshPreferences
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AutomationUtilTest {

    @Test
    fun escapeTextTurnsTheExplainedSequencesIntoCharacters() {
        // Each of the two-character escapes \t, \r and \n becomes one control character.
        assertEquals("a\tb\rc\nd", AutomationUtil.escapeText("a\\tb\\rc\\nd"))
        // \x[hex] gives the character of that code point, so a value above FFFF, such as 1F600,
        // yields a surrogate pair.
        assertEquals("A€😀", AutomationUtil.escapeText("\\x[41]\\x[20AC]\\x[1F600]"))
        // Anything else is kept as written.
        assertEquals("\\q \\x[zz] \\x[41 \\", AutomationUtil.escapeText("\\q \\x[zz] \\x[41 \\"))
    }

    @Test
    fun previewFollowsOrderAndActionAndIsTheBareBarcodeByDefault() {
        assertEquals("123", AutomationUtil.generatePreview("123", "", "0", "TA", "", "0", "TA"))
        // The order strings decide placement: with TA the prefix text comes before its added
        // character, and with AT the suffix's added character comes before its text.
        assertEquals("<\t123\n>", AutomationUtil.generatePreview("123", "<", "61", "TA", ">", "66", "AT"))
        assertEquals("123", AutomationUtil.generatePreview("123", "", "65541", "TA", "", "20", "TA"))
    }

    @Test
    fun barcodeTypesDefaultToTheTenCommonOnesUntilStored() {
        val prefs = freshPreferences()
        assertTrue(prefs.getBarcodeTypeEnabled(PreferencesManager.ENABLE_QR))
        assertTrue(prefs.getBarcodeTypeEnabled(PreferencesManager.ENABLE_ITF14))
        assertFalse(prefs.getBarcodeTypeEnabled(PreferencesManager.ENABLE_ITF))
        assertFalse(prefs.getBarcodeTypeEnabled(PreferencesManager.ENABLE_CODE11))
        // A saved flag overrides the default either way: QR is switched off and Code 11 on.
        prefs.setBoolean(PreferencesManager.ENABLE_QR, false)
        prefs.setBoolean(PreferencesManager.ENABLE_CODE11, true)
        assertFalse(prefs.getBarcodeTypeEnabled(PreferencesManager.ENABLE_QR))
        assertTrue(prefs.getBarcodeTypeEnabled(PreferencesManager.ENABLE_CODE11))
    }
}
