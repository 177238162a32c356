/*
 * Stores app settings in one private SharedPreferences file named "app_preferences", where typed
 * getters and setters reach each setting through the companion's key constants and apply a default
 * on read. Theme is the one setting mirrored into a StateFlow: it is seeded from storage at
 * construction and changed afterwards only by setTheme, so observers see changes made through that
 * method. getFormattedTextWithPreamblePostamble reads six stored affix settings and passes the two
 * list values to AutomationUtil to build the text wrapped around a decoded barcode. getInstance
 * lazily builds one shared instance bound to the application context.
 */
package com.pelroren.mobxscan.quasar.utils

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * PreferencesManager handles saving and reading user preferences using SharedPreferences.
 * It exposes a reactive StateFlow for the current theme to allow the UI to update instantly
 * when configuration changes.
 */
class PreferencesManager(context: Context) {
    /**
     * Must stay above _themeFlow, because property initializers run top to bottom and getTheme()
     * on the next line reads this field.
     */
    private val sharedPreferences: SharedPreferences = context.getSharedPreferences("app_preferences", Context.MODE_PRIVATE)
    /**
     * Seeded once from storage, so a theme written through setString directly rather than setTheme
     * is saved but never reaches collectors.
     */
    private val _themeFlow = MutableStateFlow(getTheme())
    /**
     * Read-only view, so collectors can observe the theme while only setTheme can change it.
     */
    val themeFlow: StateFlow<String> = _themeFlow.asStateFlow()

    /**
     * Get a Boolean preference by key.
     */
    fun getBoolean(key: String, defaultValue: Boolean): Boolean {
        // Returns defaultValue when the key has never been written; SharedPreferences throws
        // ClassCastException if the key was stored under another type.
        return sharedPreferences.getBoolean(key, defaultValue)
    }

    /**
     * Save a Boolean preference.
     */
    fun setBoolean(key: String, value: Boolean) {
        // The KTX edit block ends with apply() by default, so the in-memory value changes at once
        // while the disk write happens asynchronously.
        sharedPreferences.edit {
            putBoolean(key, value)
        }
    }

    /**
     * Get a String preference by key.
     */
    fun getString(key: String, defaultValue: String): String {
        // The platform getString is nullable; the elvis keeps this method's non-null return.
        return sharedPreferences.getString(key, defaultValue) ?: defaultValue
    }

    /**
     * Save a String preference.
     */
    fun setString(key: String, value: String) {
        // Same asynchronous apply() as setBoolean, written without the KTX helper.
        sharedPreferences.edit().putString(key, value).apply()
    }

    /**
     * Scanning speed.
     */
    fun getScanningSpeed(): String = getString(SCANNING_SPEED, "Normal")
    /**
     * Speed is stored as free text with no check here; an unset value reads back as "Normal".
     */
    fun setScanningSpeed(speed: String) = setString(SCANNING_SPEED, speed)

    /**
     * Close scanner after successful decode.
     */
    fun getCloseOnDecode(): Boolean = getBoolean(CLOSE_ON_DECODE, true)
    fun setCloseOnDecode(enabled: Boolean) = setBoolean(CLOSE_ON_DECODE, enabled)

    /**
     * Syledex resolution.
     */
    fun getSyledexResolution(): String = getString(SYLEDEX_RESOLUTION, "FHD")
    /**
     * Resolution is stored as a plain string, defaulting to "FHD" when unset.
     */
    fun setSyledexResolution(resolution: String) = setString(SYLEDEX_RESOLUTION, resolution)

    /**
     * Barcode type settings for Syledex.
     */
    fun getBarcodeTypeEnabled(key: String): Boolean {
        // Ten symbologies read as enabled when never set, and every other key, including any not
        // declared in the companion, reads as disabled. Once a value has been stored it wins in
        // both cases.
        return when (key) {
            // Enabled by default
            ENABLE_QR, ENABLE_DATAMATRIX, ENABLE_PDF417, ENABLE_EAN13, ENABLE_EAN8, ENABLE_UPCA, ENABLE_AZTEC, ENABLE_CODE128, ENABLE_CODE39, ENABLE_ITF14 -> 
                getBoolean(key, true)
            else -> getBoolean(key, false)
        }
    }

    /**
     * AR Mode for Syledex.
     */
    fun getArMode(): String = getString(AR_MODE, "InteractiveDisabled")
    fun setArMode(mode: String) = setString(AR_MODE, mode)

    /**
     * Preamble and Postamble settings.
     */
    fun getPreambleText(): String = getString(PREAMBLE_TEXT, "")
    fun setPreambleText(text: String) = setString(PREAMBLE_TEXT, text)

    fun getPostambleText(): String = getString(POSTAMBLE_TEXT, "")
    fun setPostambleText(text: String) = setString(POSTAMBLE_TEXT, text)

    fun getPreambleList(): String = getString(PREAMBLE_LIST, "0")
    fun setPreambleList(value: String) = setString(PREAMBLE_LIST, value)

    fun getPostambleList(): String = getString(POSTAMBLE_LIST, "0")
    fun setPostambleList(value: String) = setString(POSTAMBLE_LIST, value)

    fun getPreambleOrder(): String = getString(PREAMBLE_ORDER, "TA")
    fun setPreambleOrder(order: String) = setString(PREAMBLE_ORDER, order)

    fun getPostambleOrder(): String = getString(POSTAMBLE_ORDER, "TA")
    fun setPostambleOrder(order: String) = setString(POSTAMBLE_ORDER, order)

    /**
     * Application theme preference.
     */
    fun getTheme(): String = getString(THEME_PREFERENCE, "System")
    fun setTheme(theme: String) {
        // Persisting before publishing means a collector that calls getTheme while reacting to the
        // new value reads the same string.
        setString(THEME_PREFERENCE, theme)
        _themeFlow.value = theme
    }

    /**
     * Each affix joins its text with the characters returned for its list value. An order of
     * exactly "TA" puts the text first; any other value puts the characters first. For example,
     * preamble "X" and postamble "Y", both "TA", give "X" + preChars + barcode + "Y" + postChars.
     */
    fun getFormattedTextWithPreamblePostamble(barcodeText: String): String {
        val preText = getPreambleText()
        val postText = getPostambleText()
        val preList = getPreambleList()
        val postList = getPostambleList()
        val preOrder = getPreambleOrder()
        val postOrder = getPostambleOrder()

        // Both list values default to "0"; which characters a value maps to is decided entirely by
        // AutomationUtil.
        val preChars = AutomationUtil.convertListValueToCharacters(preList)
        val postChars = AutomationUtil.convertListValueToCharacters(postList)

        // The comparison is exact and case-sensitive, so "ta" or an empty order places the
        // characters before the text.
        val pre = if (preOrder == "TA") "$preText$preChars" else "$preChars$preText"
        val post = if (postOrder == "TA") "$postText$postChars" else "$postChars$postText"

        return "$pre$barcodeText$post"
    }

    /**
     * Vibrate on successful scan.
     * Default: true
     */
    fun getVibrateOnSuccess(): Boolean = getBoolean(VIBRATE_ON_SUCCESS, true)
    
    /**
     * Play a beep sound on successful scan.
     * Default: true
     */
    fun getBeepOnSuccess(): Boolean = getBoolean(BEEP_ON_SUCCESS, true)
    fun setBeepOnSuccess(enabled: Boolean) = setBoolean(BEEP_ON_SUCCESS, enabled)
    fun setVibrateOnSuccess(enabled: Boolean) = setBoolean(VIBRATE_ON_SUCCESS, enabled)

    /**
     * Setup Wizard completion status.
     * Default: false
     */
    fun isSetupWizardCompleted(): Boolean = getBoolean(KEY_SETUP_WIZARD_COMPLETED, false)
    /**
     * Defaults to false, so a fresh install reports the wizard as not completed.
     */
    fun setSetupWizardCompleted(completed: Boolean) = setBoolean(KEY_SETUP_WIZARD_COMPLETED, completed)

    /**
     * These strings are the names stored on disk; changing one makes previously saved values for
     * that setting unreachable.
     */
    companion object {
        const val SCANNING_SPEED = "scanning_speed"
        const val CLOSE_ON_DECODE = "close_on_decode"
        const val SYLEDEX_RESOLUTION = "syledex_resolution"
        
        // 1D Barcodes
        const val ENABLE_EAN13 = "enable_ean13"
        const val ENABLE_EAN8 = "enable_ean8"
        const val ENABLE_UPCA = "enable_upca"
        const val ENABLE_UPCE = "enable_upce"
        const val ENABLE_UPCE1 = "enable_upce1"
        const val ENABLE_CODE128 = "enable_code128"
        const val ENABLE_CODE39 = "enable_code39"
        const val ENABLE_CODE93 = "enable_code93"
        const val ENABLE_MSI = "enable_msi"
        const val ENABLE_INTERLEAVED25 = "enable_interleaved25"
        const val ENABLE_DATALOGIC25 = "enable_datalogic25"
        const val ENABLE_CODE25 = "enable_code25"
        const val ENABLE_ITF = "enable_itf"
        const val ENABLE_ITF14 = "enable_itf14"
        const val ENABLE_CODABAR = "enable_codabar"
        const val ENABLE_CODE11 = "enable_code11"
        const val ENABLE_POSTNET = "enable_postnet"
        const val ENABLE_ROYALMAIL = "enable_royalmail"
        const val ENABLE_KIX = "enable_kix"
        const val ENABLE_IATA25 = "enable_iata25"
        const val ENABLE_CODE32 = "enable_code32"
        const val ENABLE_COOP25 = "enable_coop25"
        const val ENABLE_MATRIX25 = "enable_matrix25"
        const val ENABLE_POSTALIMB = "enable_postalimb"
        const val ENABLE_PLANET = "enable_planet"
        const val ENABLE_AUSTRALIANPOST = "enable_australianpost"
        const val ENABLE_JAPANESEPOST = "enable_japanesepost"
        const val ENABLE_TELEPEN = "enable_telepen"
        const val ENABLE_DATABAR14 = "enable_databar14"
        const val ENABLE_DATABARLIMITED = "enable_databarlimited"
        const val ENABLE_DATABAREXPANDED = "enable_databarexpanded"

        // 2D Barcodes
        const val ENABLE_QR = "enable_qr"
        const val ENABLE_QRMICRO = "enable_qrmicro"
        const val ENABLE_DATAMATRIX = "enable_datamatrix"
        const val ENABLE_PDF417 = "enable_pdf417"
        const val ENABLE_MICROPDF417 = "enable_micropdf417"
        const val ENABLE_AZTEC = "enable_aztec"
        const val ENABLE_AZTECCOMPACT = "enable_azteccompact"
        const val ENABLE_MAXICODE = "enable_maxicode"
        const val ENABLE_DOTCODE = "enable_dotcode"

        const val AR_MODE = "ar_mode"
        const val THEME_PREFERENCE = "theme_preference"
        const val PREAMBLE_TEXT = "preamble_text"
        const val POSTAMBLE_TEXT = "postamble_text"
        const val PREAMBLE_LIST = "preamble_list"
        const val POSTAMBLE_LIST = "postamble_list"
        const val PREAMBLE_ORDER = "preamble_order"
        const val POSTAMBLE_ORDER = "postamble_order"
        const val BEEP_ON_SUCCESS = "beep_on_success"
        const val VIBRATE_ON_SUCCESS = "vibrate_on_success"
        const val KEY_SETUP_WIZARD_COMPLETED = "setup_wizard_completed"

        // Volatile lets a published instance be seen by other threads without taking the lock.
        @Volatile
        private var INSTANCE: PreferencesManager? = null

        fun getInstance(context: Context): PreferencesManager {
            // Double-checked locking: once set, callers skip synchronization, and the second check
            // inside the lock stops two racing callers from each building an instance.
            return INSTANCE ?: synchronized(this) {
                var instance = INSTANCE
                if (instance == null) {
                    // The application context keeps the singleton from holding an Activity; the
                    // context passed on later calls is ignored.
                    instance = PreferencesManager(context.applicationContext)
                    INSTANCE = instance
                }
                instance
            }
        }
    }
}
