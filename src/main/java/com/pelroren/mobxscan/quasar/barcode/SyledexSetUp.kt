package com.pelroren.mobxscan.quasar.barcode

import android.content.Context
import android.graphics.Color
import android.util.Log
import com.syledex.Syledex
import com.syledex.SyledexConfig
import com.syledex.SyledexView
import com.syledex.enums.SyledexResolution
import com.pelroren.mobxscan.quasar.activation.ActivationInfo
import com.pelroren.mobxscan.quasar.activation.ActivationService
import com.pelroren.mobxscan.quasar.utils.PreferencesManager

/**
 * This class is responsible for setting up the Syledex SDK.
 * It has a method setup that takes a Context, a SyledexView and an ActivationInfo as parameters.
 * It has a private method createSyledexConfig that takes a Context, a SyledexView and an
 * ActivationInfo as parameters.
 * It has a private method setActiveBarcodeTypes that takes a Context and a
 * SyledexView as parameters.
 * It has a private method setSyledexSettings that takes a Context and a SyledexView
 * as parameters.
 */
object SyledexSetUp {
    private const val TAG = "SyledexSetUp"

    //This method initializes Syledex SDK with the given view and the context.
    fun setup(context: Context, syledexView: SyledexView, activationInfo: ActivationInfo) {
        // The config must be created first. The next two steps read syledexView.config, and
        // assigning a new config after them would discard everything they set.
        createSyledexConfig(context, syledexView,activationInfo)
        setActiveBarcodeTypes(context, syledexView)
        setSyledexSettings(context, syledexView)
    }

    //This is to initialize Syledex class with the SyledexConfig.
    private fun createSyledexConfig(context: Context, syledexView: SyledexView, activationInfo: ActivationInfo) {
        val status = activationInfo.status
        val trialDaysLeft = activationInfo.trialDaysLeft
        val features = activationInfo.features
        val keyType = activationInfo.keyType
        val licenseId = activationInfo.licenseId
        Log.i(
            TAG, "Creating Syledex config with activation status: $status, trial days left: $trialDaysLeft, features: $features, license type: $keyType, license id: $licenseId"
        )
        val licenseKey = ActivationService.getLicenseKey(activationInfo, context)
        // The callback only logs the failure. Setup still continues, and the later steps run
        // against this config.
        syledexView.config = SyledexConfig(context, licenseKey) { result ->
            Log.e(TAG,"Error initializing Syledex: " + result.message + ". Code: " + result.code)}
    }

    //This is to set the Barcode Types that need to be Enabled on SyledexViewSettings.
    private fun setActiveBarcodeTypes(context: Context, syledexView: SyledexView) {
        // Each symbology is enabled only when its preference key is true. These key strings must
        // match the ones written to preferences, or the type stays off.
        val preferencesManager = PreferencesManager.getInstance(context)

        // 1D symbologies
        val activeDecoders: ArrayList<Syledex.DecoderType> = ArrayList()
        if (preferencesManager.getBarcodeTypeEnabled("enable_code128")) {
            activeDecoders.add(Syledex.DecoderType.Code128)
        }
        if (preferencesManager.getBarcodeTypeEnabled("enable_code39")) {
            activeDecoders.add(Syledex.DecoderType.Code39)
        }
        if (preferencesManager.getBarcodeTypeEnabled("enable_code93")) {
            activeDecoders.add(Syledex.DecoderType.Code93)
        }
        if (preferencesManager.getBarcodeTypeEnabled("enable_code11")) {
            activeDecoders.add(Syledex.DecoderType.Code11)
        }
        if (preferencesManager.getBarcodeTypeEnabled("enable_code25")) {
            activeDecoders.add(Syledex.DecoderType.Code25)
        }
        if (preferencesManager.getBarcodeTypeEnabled("enable_codabar")) {
            activeDecoders.add(Syledex.DecoderType.Codabar)
        }
        if (preferencesManager.getBarcodeTypeEnabled("enable_ean8")) {
            activeDecoders.add(Syledex.DecoderType.Ean8)
        }
        if (preferencesManager.getBarcodeTypeEnabled("enable_ean13")) {
            activeDecoders.add(Syledex.DecoderType.Ean13)
        }
        if (preferencesManager.getBarcodeTypeEnabled("enable_upca")) {
            activeDecoders.add(Syledex.DecoderType.UpcA)
        }
        if (preferencesManager.getBarcodeTypeEnabled("enable_upce")) {
            activeDecoders.add(Syledex.DecoderType.UpcE)
        }
        if (preferencesManager.getBarcodeTypeEnabled("enable_upce1")) {
            activeDecoders.add(Syledex.DecoderType.UpcE1)
        }
        if (preferencesManager.getBarcodeTypeEnabled("enable_itf14")) {
            activeDecoders.add(Syledex.DecoderType.ITF14)
        }
        if (preferencesManager.getBarcodeTypeEnabled("enable_msi")) {
            activeDecoders.add(Syledex.DecoderType.Msi)
        }
        if (preferencesManager.getBarcodeTypeEnabled("enable_iata25")) {
            activeDecoders.add(Syledex.DecoderType.IATA25)
        }
        if (preferencesManager.getBarcodeTypeEnabled("enable_matrix25")) {
            activeDecoders.add(Syledex.DecoderType.Matrix25)
        }
        if (preferencesManager.getBarcodeTypeEnabled("enable_datalogic25")) {
            activeDecoders.add(Syledex.DecoderType.Datalogic25)
        }
        if (preferencesManager.getBarcodeTypeEnabled("enable_coop25")) {
            activeDecoders.add(Syledex.DecoderType.COOP25)
        }
        if (preferencesManager.getBarcodeTypeEnabled("enable_code32")) {
            activeDecoders.add(Syledex.DecoderType.Code32)
        }
        if (preferencesManager.getBarcodeTypeEnabled("enable_telepen")) {
            activeDecoders.add(Syledex.DecoderType.Telepen)
        }

        // 2D symbologies
        if (preferencesManager.getBarcodeTypeEnabled("enable_dotcode")) {
            activeDecoders.add(Syledex.DecoderType.Dotcode)
        }
        if (preferencesManager.getBarcodeTypeEnabled("enable_qr")) {
            activeDecoders.add(Syledex.DecoderType.QR)
        }
        if (preferencesManager.getBarcodeTypeEnabled("enable_qrmicro")) {
            activeDecoders.add(Syledex.DecoderType.QRMicro)
        }
        if (preferencesManager.getBarcodeTypeEnabled("enable_pdf417")) {
            activeDecoders.add(Syledex.DecoderType.PDF417)
        }
        if (preferencesManager.getBarcodeTypeEnabled("enable_micropdf417")) {
            activeDecoders.add(Syledex.DecoderType.PDF417Micro)
        }
        if (preferencesManager.getBarcodeTypeEnabled("enable_datamatrix")) {
            activeDecoders.add(Syledex.DecoderType.Datamatrix)
        }
        if (preferencesManager.getBarcodeTypeEnabled("enable_aztec")) {
            activeDecoders.add(Syledex.DecoderType.Aztec)
        }
        if (preferencesManager.getBarcodeTypeEnabled("enable_maxicode")) {
            activeDecoders.add(Syledex.DecoderType.MaxiCode)
        }
        if (preferencesManager.getBarcodeTypeEnabled("enable_azteccompact")) {
            activeDecoders.add(Syledex.DecoderType.AztecCompact)
        }

        // More 1D symbologies
        if (preferencesManager.getBarcodeTypeEnabled("enable_interleaved25")) {
            activeDecoders.add(Syledex.DecoderType.Interleaved25)
        }
        if (preferencesManager.getBarcodeTypeEnabled("enable_databar14")) {
            activeDecoders.add(Syledex.DecoderType.Databar14)
        }
        if (preferencesManager.getBarcodeTypeEnabled("enable_databarlimited")) {
            activeDecoders.add(Syledex.DecoderType.DatabarLimited)
        }
        if (preferencesManager.getBarcodeTypeEnabled("enable_databarexpanded")) {
            activeDecoders.add(Syledex.DecoderType.DatabarExpanded)
        }

        // Postal symbologies
        if (preferencesManager.getBarcodeTypeEnabled("enable_postalimb")) {
            activeDecoders.add(Syledex.DecoderType.PostalIMB)
        }
        if (preferencesManager.getBarcodeTypeEnabled("enable_postnet")) {
            activeDecoders.add(Syledex.DecoderType.Postnet)
        }
        if (preferencesManager.getBarcodeTypeEnabled("enable_planet")) {
            activeDecoders.add(Syledex.DecoderType.Planet)
        }
        if (preferencesManager.getBarcodeTypeEnabled("enable_australianpost")) {
            activeDecoders.add(Syledex.DecoderType.AustralianPost)
        }
        if (preferencesManager.getBarcodeTypeEnabled("enable_royalmail")) {
            activeDecoders.add(Syledex.DecoderType.RoyalMail)
        }
        if (preferencesManager.getBarcodeTypeEnabled("enable_kix")) {
            activeDecoders.add(Syledex.DecoderType.KIX)
        }
        if (preferencesManager.getBarcodeTypeEnabled("enable_japanesepost")) {
            activeDecoders.add(Syledex.DecoderType.JapanesePost)
        }


        // The whole list is passed in one call, so only the types added above are given to the
        // decoder. If no preference is set, an empty array is passed. The safe calls skip this
        // step when no config exists.
        syledexView.config?.decoderConfig?.SetEnabledDecoders(activeDecoders.toTypedArray())
    }

    //This method is to set the SyledexViewSettings and change default values of specific settings.
    private fun setSyledexSettings(context: Context, syledexView: SyledexView) {
        // An unknown or unset resolution falls back to FHD, and an unknown or unset scanning speed
        // falls back to Normal.
        val preferencesManager = PreferencesManager.getInstance(context)
        // Without a config there is nothing to apply, so every setting below is skipped, including
        // resolution and speed.
        if (syledexView.config == null) return

        //Enable Image Result, Location in image result and Location on preview.
        syledexView.config.setImageResultEnabled(true)
        syledexView.config.setLocationInImageResultEnabled(true)
        syledexView.config.setLocationInPreviewEnabled(true)

        //If you need to close session and hide the camera after successful result, pass true, otherwise pass false
        syledexView.config.setRegionOfInterestVisible(false)
        // Keeping the session open lets scanning continue after each result instead of closing the
        // camera.
        syledexView.config.setCloseSessionOnResultEnabled(false)
        syledexView.config.setPinchToZoomEnabled(false)
        // Vibrate and beep follow the user's preferences, while the other values here are fixed.
        syledexView.config.setVibrateOnSuccessEnabled(preferencesManager.getVibrateOnSuccess())
        syledexView.config.setBeepOnSuccessEnabled(preferencesManager.getBeepOnSuccess())
        syledexView.config.setRegionOfInterest(5f, 5f, 90f, 90f)
        syledexView.config.setRoiLineColor(Color.RED)
        syledexView.config.setLocationLineColor(Color.BLUE)
        syledexView.config.setRoiOverlayBackgroundColor(Color.BLUE)
        syledexView.config.setRoiLineWidth(8f)
        // Allows up to 100 barcodes to be reported for one scan.
        syledexView.config.decoderConfig.maximumResultsCount = 100
        syledexView.config.setScanningIndicatorAlwaysVisible(true)

        //Allow the user to change between HD and FHD resolution, FHD by default
        when (preferencesManager.getSyledexResolution()) {
            "HD" -> syledexView.config.setSyledexResolution(SyledexResolution.HD)
            "FHD" -> syledexView.config.setSyledexResolution(SyledexResolution.FHD)
            else -> syledexView.config.setSyledexResolution(SyledexResolution.FHD)
        }


        //Allow the user to change between 4 settings: Fast, Slow, Rigorous and Normal
        when (preferencesManager.getScanningSpeed()) {
            "Normal" -> syledexView.config.decoderConfig.decodingSpeed = Syledex.DecodingSpeed.Normal
            "Rigorous" -> syledexView.config.decoderConfig.decodingSpeed = Syledex.DecodingSpeed.Rigorous
            "Fast" -> syledexView.config.decoderConfig.decodingSpeed = Syledex.DecodingSpeed.Fast
            "Slow" -> syledexView.config.decoderConfig.decodingSpeed = Syledex.DecodingSpeed.Slow
            else -> syledexView.config.decoderConfig.decodingSpeed = Syledex.DecodingSpeed.Normal
        }

    }
}
