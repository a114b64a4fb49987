/*
 * Null-aware string helpers: trimming to null, turning empty text into null, and zero-padding hex.
 */
package com.garnozo.common;

public final class Strings {

    /**
     * Trimmed text, or null when nothing is left.
     */
    public static String normalize(String text) {
        return text == null ? null : emptyToNull(text.trim());
    }

    public static String emptyToNull(String text) {
        return text == null || text.length() == 0 ? null : text;
    }

    /**
     * Left-pads hex digits with zeros to six digits.
     */
    public static String padHex(String hex) {
        StringBuilder sb = new StringBuilder();
        // Adds six minus the length in zeros, so "ff" gives "0000ff"; text of six or more digits
        // comes back unchanged, and hex must not be null.
        for (int i = hex.length(); i < 6; i++) {
            sb.append('0');
        }
        return sb.append(hex).toString();
    }
}
