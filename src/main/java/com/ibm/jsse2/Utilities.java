/*
 * Formats values as uppercase hexadecimal for debug output and prefixes each line of multi-line
 * text. Every method is a static call that keeps no state.
 */
package com.ibm.jsse2;

import java.util.HexFormat;

/** Hexadecimal and indentation helpers for debug output. */
final class Utilities {
    private static final HexFormat HEX = HexFormat.ofDelimiter(" ").withUpperCase();

    private Utilities() {
    }

    /**
     * There is no padding, so 255 gives "0xFF".
     */
    static String toHexString(long value) {
        return "0x" + Long.toHexString(value).toUpperCase();
    }

    static String toHexString(byte value) {
        return HEX.toHexDigits(value);
    }

    static String toHexString(byte[] bytes) {
        // The bytes become uppercase pairs separated by single spaces, so {1, -1} gives "01 FF".
        return HEX.formatHex(bytes);
    }

    static String indent(String text) {
        return indent(text, "  ");
    }

    /** Prefixes each line of the text. */
    static String indent(String text, String prefix) {
        // Only "\n" is matched, so a "\r\n" text keeps its carriage returns, and a trailing
        // newline leaves a bare prefix at the end.
        return prefix + text.replace("\n", "\n" + prefix);
    }
}
