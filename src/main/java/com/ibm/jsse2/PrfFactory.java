package com.ibm.jsse2;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Arrays;

import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.SSLHandshakeException;

/** The pseudorandom functions of TLS 1.0 to 1.2 (RFC 2246, 5.; RFC 5246, 5.). */
final class PrfFactory {
    /** Length of the master secret the PRF derives. */
    private static final int SECRET_LENGTH = 48;

    private final boolean splitSecret;

    private PrfFactory(boolean splitSecret) {
        this.splitSecret = splitSecret;
    }

    /** The PRF of a version, null where the version has none. */
    static PrfFactory of(ProtocolVersion version) {
        switch (version) {
            case TLS10:
            case TLS11:
                return new PrfFactory(true);
            case TLS12:
                return new PrfFactory(false);
            default:
                return null;
        }
    }

    /** A deriver of keys from the secret, the label seeding the PRF. */
    KeyDeriver create(KeyMaterial keyMaterial, SecretKey secret) {
        return (type, params) -> {
            byte[] seed = type.getBytes(StandardCharsets.ISO_8859_1);
            byte[] key = secret.getEncoded();
            try {
                byte[] output;
                if (splitSecret) {
                    // MD5 over the first half of the secret, XORed with SHA-1 over the second
                    int half = (key.length + 1) / 2;
                    output = expand("HmacMD5", Arrays.copyOfRange(key, 0, half), seed);
                    byte[] sha = expand("HmacSHA1", Arrays.copyOfRange(key, key.length - half, key.length), seed);
                    for (int i = 0; i < output.length; i++) {
                        output[i] ^= sha[i];
                    }
                } else {
                    output = expand("Hmac" + keyMaterial.cipherSuite.hashAlg.name.replace("-", ""), key, seed);
                }
                return new SecretKeySpec(output, type);
            } catch (GeneralSecurityException e) {
                throw (SSLHandshakeException) new SSLHandshakeException(e.getMessage()).initCause(e);
            }
        };
    }

    /** P_hash: HMAC(secret, A(i) + seed) for A(i) = HMAC(secret, A(i-1)), A(0) = seed. */
    private static byte[] expand(String macAlgorithm, byte[] secret, byte[] seed) throws GeneralSecurityException {
        Mac mac = JsseCrypto.getMac(macAlgorithm);
        mac.init(new SecretKeySpec(secret, macAlgorithm));
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] a = seed;
        while (output.size() < SECRET_LENGTH) {
            a = mac.doFinal(a);
            mac.update(a);
            output.writeBytes(mac.doFinal(seed));
        }
        return Arrays.copyOf(output.toByteArray(), SECRET_LENGTH);
    }
}
