/*
 * Describes each cipher suite, with constant names matching the standard suite names, as a key
 * exchange, bulk cipher, MAC and the hash used for key derivation. fromName depends on that match
 * because it is the enum's valueOf. Of the nested enums, only HashAlgorithm carries data: a JCA
 * digest name and its output length, which KeyExpander reads to size HKDF output.
 */
package com.ibm.jsse2;

import static com.ibm.jsse2.BulkCipher.*;
import static com.ibm.jsse2.CipherSuite.HashAlgorithm.*;
import static com.ibm.jsse2.CipherSuite.KeyExchangeAlgorithm.*;
import static com.ibm.jsse2.CipherSuite.MacAlgorithm.*;

/** Cipher suites by their standard names, with the algorithms they are made of. */
enum CipherSuite {
    /**
     * The two TLS 1.3 suites have a null key exchange, unlike every other constant, so readers of
     * keyExchange must allow for null.
     */
    TLS_AES_128_GCM_SHA256(null, B_AES_128_GCM, M_NULL, H_SHA256),
    TLS_AES_256_GCM_SHA384(null, B_AES_256_GCM, M_NULL, H_SHA384),
    TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256(K_ECDHE_ECDSA, B_AES_128_GCM, M_NULL, H_SHA256),
    TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384(K_ECDHE_RSA, B_AES_256_GCM, M_NULL, H_SHA384),
    TLS_DHE_RSA_WITH_AES_128_CBC_SHA256(K_DHE_RSA, B_AES_128, M_SHA256, H_SHA256),
    TLS_RSA_WITH_AES_128_CBC_SHA(K_RSA, B_AES_128, M_SHA, H_SHA256),
    /**
     * A signalling value rather than a real suite: K_NULL and B_NULL, whose transformation is
     * null.
     */
    TLS_EMPTY_RENEGOTIATION_INFO_SCSV(K_NULL, B_NULL, M_NULL, H_SHA256);

    final KeyExchangeAlgorithm keyExchange;
    final BulkCipher bulkCipher;
    final MacAlgorithm macAlg;
    final HashAlgorithm hashAlg;

    CipherSuite(KeyExchangeAlgorithm keyExchange, BulkCipher bulkCipher, MacAlgorithm macAlg,
                HashAlgorithm hashAlg) {
        this.keyExchange = keyExchange;
        this.bulkCipher = bulkCipher;
        this.macAlg = macAlg;
        this.hashAlg = hashAlg;
    }

    /** @throws IllegalArgumentException for a name that is not a suite here */
    static CipherSuite fromName(String name) {
        // valueOf is case-sensitive and throws NullPointerException for a null name.
        return valueOf(name);
    }

    enum KeyExchangeAlgorithm {
        K_NULL, K_RSA, K_RSA_EXPORT, K_DH_RSA, K_DH_DSS, K_DHE_DSS, K_DHE_RSA, K_DH_ANON,
        K_ECDH_ECDSA, K_ECDH_RSA, K_ECDHE_RSA, K_ECDHE_ECDSA, K_ECDH_ANON, K_KRB5, K_KRB5_EXPORT
    }

    enum MacAlgorithm {
        M_NULL, M_MD5, M_SHA, M_SHA256, M_SHA384
    }

    /** The hash of the PRF or HKDF, by JCA name and output length. */
    enum HashAlgorithm {
        /**
         * hashLength is in bytes: 32 for SHA-256, 48 for SHA-384.
         */
        H_SHA256("SHA-256", 32),
        H_SHA384("SHA-384", 48);

        final String name;
        final int hashLength;

        HashAlgorithm(String name, int hashLength) {
            this.name = name;
            this.hashLength = hashLength;
        }
    }
}
