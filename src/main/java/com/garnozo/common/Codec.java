/*
 * Converts text and bytes for transport: form-style URL encoding through URLEncoder and URLDecoder
 * in UTF-8, standard Base64, lower-case hex, and an escape that keeps a name inside one
 * ':'-separated field. escape writes only %25 and %3A, and unescape reads them back through
 * urlDecode.
 */
package com.garnozo.common;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Base64;

/**
 * Text encodings: URL encoding for query strings and paths, Base64 for bytes, hex for ids, and an
 * escape for names inside ':'-separated fields.
 */
public final class Codec {

    public static String urlEncode(String value) {
        try {
            // Form encoding: a space becomes '+', letters, digits and . - * _ stay as they are,
            // and every other character becomes %XX for each of its UTF-8 bytes.
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // All are required to implement UTF-8
            throw new RuntimeException(e);
        }
    }

    public static String urlDecode(String value) {
        try {
            // Turns '+' into a space, and throws IllegalArgumentException on a malformed escape
            // such as a lone '%'.
            return URLDecoder.decode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The same URL encoding as {@link #urlEncode}.
     */
    public static String encode(String value) {
        return urlEncode(value);
    }

    public static String encode(byte[] bytes) {
        return Base64.getEncoder().encodeToString(bytes);
    }

    public static byte[] decode(String text) {
        return Base64.getDecoder().decode(text);
    }

    /**
     * Lower-case hex, two digits a byte.
     */
    public static String encodeBytes(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // The mask drops the sign bits that >> carries in for a negative byte: 0xAB, which is
            // -85 as a byte, gives 'a' and then 'b'.
            sb.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
        }
        return sb.toString();
    }

    /**
     * Escapes '%' and ':' so that the name fits in one ':'-separated field.
     */
    public static String escape(String name) {
        // '%' must be replaced first, or the '%' in a new %3A would become %253A; for example a:b%
        // becomes a%3Ab%25.
        return name.replace("%", "%25").replace(":", "%3A");
    }

    /**
     * Decodes every %XX escape, as {@link #escape} and URL paths write them; '+' stays as it is.
     */
    public static String unescape(String text) {
        return urlDecode(text.replace("+", "%2B"));
    }
}
