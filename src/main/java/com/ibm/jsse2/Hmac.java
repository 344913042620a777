/*
 * Implements HKDF extract and expand on one Mac got by name from JsseCrypto. Every call
 * reinitializes that shared Mac, so calls on one instance must not overlap.
 */
package com.ibm.jsse2;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/** HKDF (RFC 5869) over the HMAC of a hash algorithm. */
final class Hmac {
    private final Mac mac;

    Hmac(String hashAlgorithm) throws NoSuchAlgorithmException {
        // "SHA-256" becomes "HmacSHA256".
        mac = JsseCrypto.getMac("Hmac" + hashAlgorithm.replace("-", ""));
    }

    /** HKDF-Extract: the pseudorandom key HMAC(salt, input). */
    SecretKey extract(SecretKey salt, SecretKey input, String algorithm) throws InvalidKeyException {
        return extractFromBytes(salt.getEncoded(), input, algorithm);
    }

    SecretKey extractFromBytes(byte[] salt, SecretKey input, String algorithm) throws InvalidKeyException {
        // The salt is the HMAC key and the input keying material is the message.
        mac.init(new SecretKeySpec(salt, mac.getAlgorithm()));
        return new SecretKeySpec(mac.doFinal(input.getEncoded()), algorithm);
    }

    /** HKDF-Expand: length bytes of output keying material from a pseudorandom key. */
    SecretKey expand(SecretKey key, byte[] info, int length, String algorithm) throws InvalidKeyException {
        mac.init(key);
        byte[] okm = new byte[length];
        byte[] block = new byte[0];
        // T(0) is empty and each round computes T(i) = HMAC(key, T(i-1) | info | i), counting i
        // from 1 as one byte.
        for (int pos = 0, i = 1; pos < length; pos += block.length, i++) {
            mac.update(block);
            mac.update(info);
            mac.update((byte) i);
            block = mac.doFinal();
            // With SHA-256 and length 48, round one copies 32 bytes and round two the remaining
            // 16.
            System.arraycopy(block, 0, okm, pos, Math.min(block.length, length - pos));
        }
        return new SecretKeySpec(okm, algorithm);
    }
}
