/*
 * Makes short random identifiers and HMAC-SHA1 digests. randomId draws five bytes from a SHA1PRNG
 * SecureRandom, encodes them with Codec and keeps the first eight characters. hmacSha1 signs data
 * with a raw key. Both turn the checked JCA exceptions into RuntimeException, so callers need no
 * try blocks.
 */
package com.garnozo.crypto;

import com.garnozo.common.Codec;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class Crypto {
    public static final String randomId() {
        return Codec.encodeBytes(randomBytes()).substring(0, 8);
    }

    /**
     * Each call builds its own Mac keyed with the given bytes, so no Mac instance is shared
     * between calls or threads.
     */
    public static byte[] hmacSha1(byte[] data, byte[] key) {
        try {
            SecretKeySpec keySpec = new SecretKeySpec(key, "HmacSHA1");
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(keySpec);
            return mac.doFinal(data);
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);

        } catch (InvalidKeyException e) {
            throw new RuntimeException(e);
        }
    }

    private static byte[] randomBytes() {
        // Each identifier uses five fresh bytes, and a new SecureRandom is made on every call.
        byte[] bytes = new byte[5];
        try {
            SecureRandom random = SecureRandom.getInstance("SHA1PRNG");
            random.nextBytes(bytes);
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
        return bytes;
    }
}
