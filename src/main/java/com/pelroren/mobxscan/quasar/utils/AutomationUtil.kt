package com.pelroren.mobxscan.quasar.utils

/**
 * Text and key-action helpers for the preamble and postamble that are sent around a barcode.
 */
object AutomationUtil {

    /**
     * Turns the escape sequences that the preamble/postamble screen explains into the characters
     * they stand for: \t tab, \r carriage return, \n new line, and \x[hex] the character with that
     * Unicode number in hexadecimal (\x[41] is "A"). Any other backslash is kept as it is.
     */
    fun escapeText(text: String): String {
        val out = StringBuilder()
        var i = 0
        while (i < text.length) {
            val c = text[i]
            val next = text.getOrNull(i + 1)
            if (c == '\\' && next == 't') { out.append('\t'); i += 2 }
            else if (c == '\\' && next == 'r') { out.append('\r'); i += 2 }
            else if (c == '\\' && next == 'n') { out.append('\n'); i += 2 }
            else if (c == '\\' && next == 'x' && text.getOrNull(i + 2) == '[') {
                val end = text.indexOf(']', i + 3)
                val codePoint = if (end > 0) text.substring(i + 3, end).toIntOrNull(16) else null
                if (codePoint != null && Character.isValidCodePoint(codePoint)) {
                    out.appendCodePoint(codePoint)
                    i = end + 1
                } else { out.append(c); i++ }
            } else { out.append(c); i++ }
        }
        return out.toString()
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
        val t1 = escapeText(preambleText)
        val t2 = escapeText(postambleText)
        val c1 = convertListValueToCharacters(preambleList)
        val c2 = convertListValueToCharacters(postambleList)
        val pre = if (preambleOrder == "TA") "$t1$c1" else "$c1$t1"
        val post = if (postambleOrder == "TA") "$t2$c2" else "$c2$t2"
        return "$pre$barcode$post"
    }
}
