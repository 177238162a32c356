/*
 * Tests that SyledexSetUp.setup carries the stored preferences into a SyledexView's config: the
 * enabled decoders, the camera resolution, the decoding speed, and the beep and vibrate flags. The
 * test turns on one decoder that is off by default and turns off one that is on by default. The
 * expected set therefore shows both directions, and every other value is set away from a default
 * that could pass by chance.
 */
package com.pelroren.mobxscan.quasar.barcode

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.pelroren.mobxscan.quasar.activation.ActivationInfo
import com.pelroren.mobxscan.quasar.activation.ActivationInfoStatus
import com.pelroren.mobxscan.quasar.freshPreferences
import com.syledex.Syledex.DecoderType
import com.syledex.Syledex.DecodingSpeed
import com.syledex.SyledexView
import com.syledex.enums.SyledexResolution
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SyledexSetUpTest {
    @Test
    fun setupEnablesTheDecodersThePreferencesSelectAndAppliesTheScannerPreferences() {
        val prefs = freshPreferences()
        prefs.setBoolean("enable_code93", true)   // off by default
        prefs.setBoolean("enable_qr", false)      // on by default
        prefs.setSyledexResolution("HD")
        prefs.setScanningSpeed("Fast")
        prefs.setBeepOnSuccess(false)
        prefs.setVibrateOnSuccess(false)
        val context = ApplicationProvider.getApplicationContext<Context>()
        val syledexView = SyledexView(context)

        // The setup is run for trial activation info. The config is read from the view afterwards,
        // so the test checks what setup wrote into it.
        SyledexSetUp.setup(context, syledexView, ActivationInfo(ActivationInfoStatus.TRIAL, 10, "", "", ""))

        val config = syledexView.config
        // The expected set is the default decoders, with Code93 added and QR removed. Comparing
        // sets ignores the order of the returned list.
        assertEquals(
            setOf(DecoderType.Code128, DecoderType.Code39, DecoderType.Code93, DecoderType.Ean8, DecoderType.Ean13, DecoderType.UpcA,
                DecoderType.ITF14, DecoderType.PDF417, DecoderType.Datamatrix, DecoderType.Aztec),
            config.decoderConfig.GetEnabledDecoders().toSet()
        )
        assertEquals(SyledexResolution.HD, config.syledexResolution)
        assertEquals(DecodingSpeed.Fast, config.decoderConfig.decodingSpeed)
        assertFalse(config.isBeepOnSuccessEnabled)
        assertFalse(config.isVibrateOnSuccessEnabled)
    }
}
