/*
 * Derives a handshake secret key from a local private key and a peer public key. deriveKey picks
 * one of two paths depending on whether the negotiated protocol version uses a KDF. Both paths run
 * a KeyAgreement over the key pair. The PRF path feeds the agreed premaster secret into a PRF
 * chosen for the protocol version. The KDF path HMAC-extracts the agreed secret with a key taken
 * from an existing or newly built deriver. Message and algorithm-name strings come from a table
 * filled once by the static initializer.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.KeyAgreement;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.SSLHandshakeException;

/**
 * Derives the {@code SecretKey} for a given algorithm from a shared secret.
 */
public class SecretKeyDeriver implements KeyDeriver {

    /**
     * Key agreement algorithm name, passed to JsseCrypto.getKeyAgreement on every derivation.
     */
    private final String algorithm;
    /**
     * Supplies the protocol version, the cipher suite's hash algorithm and any deriver already
     * held for this handshake.
     */
    private final KeyMaterial keyMaterial;
    private final PrivateKey privateKey;
    private final PublicKey publicKey;

    /** Strings used by this class, decoded at class load. */
    private static final String[] STRINGS;

    static {
        // Holds up to 15 decoded entries; count is the index of the next free slot.
        String[] strings = new String[15];
        int count = 0;
        String packed = "";
        int packedLength = packed.length();
        // Length of the first segment; every later segment length is read from the char that
        // precedes that segment.
        char segmentLength = '\u0012';
        int seed = 107;
        boolean secondPart = false;
        int pos = -1;
        while (true) {
            if (packedLength == 0) break;
            // Steps past the length prefix, or from -1 to 0 for the first segment.
            pos++;
            char[] chars = packed.substring(pos, pos + segmentLength).toCharArray();
            int index = 0;
            // a segment of at most one char is decoded before the length check
            boolean decodeFirst = chars.length <= 1;
            while (decodeFirst || index < chars.length) {
                int key;
                // The key cycles with period 7 over the char index and is XORed with the seed. For
                // example, index 9 gives 9 % 7 = 2, so key 88, and with seed 107 the mask is 107 ^
                // 88 = 51.
                switch (index % 7) {
                    case 0:
                        key = 6;
                        break;
                    case 1:
                        key = 19;
                        break;
                    case 2:
                        key = 88;
                        break;
                    case 3:
                        key = 83;
                        break;
                    case 4:
                        key = 71;
                        break;
                    case 5:
                        key = 62;
                        break;
                    default:
                        key = 78;
                        break;
                }
                chars[index] = (char) (chars[index] ^ (seed ^ key));
                index++;
                decodeFirst = false;
            }
            // Entries land in decode order, so each STRINGS index used below depends on segment
            // order.
            strings[count++] = new String(chars).intern();
            // Moves pos onto the next length prefix; if pos is still inside the data, that char is
            // the next segment's length.
            if ((pos += segmentLength) < packedLength) {
                // each following segment is prefixed by its length
                segmentLength = packed.charAt(pos);
            } else if (!secondPart) {
                // Switches to a second packed source with its own first length (13) and seed (88).
                // Its entries fill the table after the first source's entries.
                packed = "";
                packedLength = packed.length();
                segmentLength = '\r';
                pos = -1;
                seed = 88;
                secondPart = true;
            } else {
                // Both sources are exhausted.
                break;
            }
        }
        STRINGS = strings;
    }

    SecretKeyDeriver(String algorithm, KeyMaterial keyMaterial, PrivateKey privateKey, PublicKey publicKey) {
        this.algorithm = algorithm;
        this.keyMaterial = keyMaterial;
        this.privateKey = privateKey;
        this.publicKey = publicKey;
    }

    @Override
    public SecretKey deriveKey(String type, AlgorithmParameterSpec params) throws IOException {
        // The protocol version alone decides between KDF-based and PRF-based derivation.
        if (keyMaterial.protocolVersion.useKdf()) {
            return deriveKdfKey(type, params);
        } else {
            return deriveEcdhKey(type, params);
        }
    }

    /** Key agreement followed by the protocol's PRF. */
    private SecretKey deriveEcdhKey(String type, AlgorithmParameterSpec params)
            throws IOException {
        try {
            KeyAgreement ka = JsseCrypto.getKeyAgreement(algorithm);

            // KeyAgreement must be initialised before doPhase, or doPhase throws
            // IllegalStateException.
            ka.init(privateKey);
            if (SSLLogger.isOn && SSLLogger.isOn(STRINGS[13])) {
                SSLLogger.fine(STRINGS[7] + algorithm + STRINGS[14]
                        + ka.getProvider());
            }

            // compute shared secret
            ka.doPhase(publicKey, true);
            // generateSecret with an algorithm name returns a SecretKey rather than raw bytes, as
            // the PRF factory expects.
            SecretKey premasterSecret = ka.generateSecret(STRINGS[0]);

            PrfFactory factory = PrfFactory.of(keyMaterial.protocolVersion);
            // A version with no PRF cannot continue the handshake, so this is reported as a
            // handshake failure.
            if (factory == null) {
                throw new SSLHandshakeException(STRINGS[2] + keyMaterial.protocolVersion.name);
            }

            return factory.create(keyMaterial, premasterSecret).deriveKey(STRINGS[12], params);
        } catch (GeneralSecurityException e) {
            // initCause returns Throwable, so the result is cast back to throw the handshake
            // exception with its cause kept.
            throw (SSLHandshakeException) new SSLHandshakeException(STRINGS[11])
                    .initCause(e);
        }
    }

    /** Key agreement followed by HMAC-based key extraction. */
    private SecretKey deriveKdfKey(String type, AlgorithmParameterSpec params) throws IOException {
        try {
            KeyAgreement ka = JsseCrypto.getKeyAgreement(algorithm);

            ka.init(privateKey);
            if (SSLLogger.isOn && SSLLogger.isOn(STRINGS[4])) {
                SSLLogger.fine(STRINGS[1] + algorithm + STRINGS[9]
                        + ka.getProvider());
            }

            // compute shared secret
            ka.doPhase(publicKey, true);
            SecretKey z = ka.generateSecret(STRINGS[8]);
            CipherSuite.HashAlgorithm hashAlg = keyMaterial.cipherSuite.hashAlg;
            // Reuses any deriver already set on the key material, so the zero-input extraction
            // below runs only when none exists.
            KeyDeriver deriver = keyMaterial.keyDeriver;
            Hmac hmac = new Hmac(hashAlg.name);

            if (deriver == null) {
                // extract a key from an all-zero input of the hash length
                byte[] input = new byte[hashAlg.hashLength];
                SecretKey extractionKey = hmac.extractFromBytes(input, new SecretKeySpec(input, STRINGS[5]), STRINGS[6]);

                deriver = new KeyExpander(keyMaterial, extractionKey);
            }

            // combine the derived key with the shared secret
            return hmac.extract(deriver.deriveKey(STRINGS[10], null), z, type);
        } catch (GeneralSecurityException e) {
            throw (SSLHandshakeException) new SSLHandshakeException(STRINGS[3])
                    .initCause(e);
        }
    }
}
