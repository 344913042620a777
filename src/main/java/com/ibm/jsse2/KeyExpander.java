/*
 * Derives TLS 1.3 style keys. deriveKey builds an HkdfLabel with the requested type as label and
 * the hash of empty input as context, then runs HKDF-Expand on the held secret. The suite's hash
 * is read from the shared KeyMaterial at every call, so cipherSuite must be set before the first
 * derivation.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.SecretKey;
import javax.net.ssl.SSLHandshakeException;

/** Derives keys from a secret with HKDF-Expand-Label (RFC 8446, 7.1). */
final class KeyExpander implements KeyDeriver {
    private final KeyMaterial keyMaterial;
    private final SecretKey secret;

    KeyExpander(KeyMaterial keyMaterial, SecretKey secret) {
        this.keyMaterial = keyMaterial;
        this.secret = secret;
    }

    /** The HkdfLabel structure: length, label and context. */
    static byte[] createHkdfInfo(byte[] label, byte[] context, int length) {
        // Four fixed bytes: a 2-byte output length and one length byte each for label and context,
        // which cast to byte.
        return ByteBuffer.allocate(4 + label.length + context.length)
                .putShort((short) length)
                .put((byte) label.length).put(label)
                .put((byte) context.length).put(context)
                .array();
    }

    /** Derive-Secret with the hash of an empty transcript as context. */
    @Override
    public SecretKey deriveKey(String type, AlgorithmParameterSpec params) throws IOException {
        CipherSuite.HashAlgorithm hashAlg = keyMaterial.cipherSuite.hashAlg;
        try {
            // digest() with no input hashes zero bytes: 32 bytes for SHA-256.
            byte[] context = JsseCrypto.getMessageDigest(hashAlg.name).digest();
            // The output is one hash long, 32 or 48 bytes; ISO-8859-1 maps each character of the
            // type to one byte.
            byte[] info = createHkdfInfo(type.getBytes(StandardCharsets.ISO_8859_1), context, hashAlg.hashLength);
            // The type string also becomes the algorithm name of the returned key.
            return new Hmac(hashAlg.name).expand(secret, info, hashAlg.hashLength, type);
        } catch (GeneralSecurityException e) {
            // Crypto failures surface as an SSLHandshakeException with the original as cause.
            throw (SSLHandshakeException) new SSLHandshakeException(e.getMessage()).initCause(e);
        }
    }
}
