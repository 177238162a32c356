package com.pelroren.mobxscan.quasar.utils

/**
 * Text and key-action helpers for the preamble and postamble that are sent around a barcode.
 */
object AutomationUtil {

    private val escapeSequence = Regex("""\\(t|r|n|x\[([0-9A-Fa-f]+)])""")

    /**
     * Turns the escape sequences that the preamble/postamble screen explains into the characters
     * they stand for: \t tab, \r carriage return, \n new line, and \x[hex] the character with that
     * Unicode number in hexadecimal (\x[41] is "A"). Any other backslash is kept as it is.
     */
    fun escapeText(text: String): String = escapeSequence.replace(text) { match ->
        when (match.groupValues[1]) {
            "t" -> "\t"
            "r" -> "\r"
            "n" -> "\n"
            else -> {
                val codePoint = match.groupValues[2].toIntOrNull(16)
                if (codePoint != null && Character.isValidCodePoint(codePoint)) String(Character.toChars(codePoint)) else match.value
            }
        }
    }

    /**
     * The characters that a key action of the preamble/postamble list adds to the text: Enter (and
     * Enter/Search/Go/Next, which is Enter in a plain field) a new line, Tab a tab. Editor actions
     * and arrow keys add none.
     */
    fun convertListValueToCharacters(listValue: String): String = when (listValue) {
        "66", "65792" -> "\n"
        "61" -> "\t"
        else -> ""
    }

    /**
     * The text that a barcode becomes with the given preamble and postamble, as
     * PreferencesManager.getFormattedTextWithPreamblePostamble builds it from the stored values:
     * an order of "TA" puts the text first, any other the characters first.
     */
    fun generatePreview(
        barcode: String,
        preambleText: String,
        preambleList: String,
        preambleOrder: String,
        postambleText: String,
        postambleList: String,
        postambleOrder: String
    ): String {
        val preText = escapeText(preambleText)
        val postText = escapeText(postambleText)
        val preChars = convertListValueToCharacters(preambleList)
        val postChars = convertListValueToCharacters(postambleList)
        val pre = if (preambleOrder == "TA") "$preText$preChars" else "$preChars$preText"
        val post = if (postambleOrder == "TA") "$postText$postChars" else "$postChars$postText"
        return "$pre$barcode$post"
    }
}
