/*
 * Tests DualDigestSignature through sign and verify round trips. The cases cover RSA and ECDSA,
 * RSASSA-PSS with a parameter spec, and NONEwithRSA fed by two digests, whose signature is read
 * from an offset inside a larger array. Each case checks that the signature verifies and that a
 * changed message, a different key pair or a shortened update does not. A null private key must be
 * refused by all three initSign forms.
 */
package com.ibm.jsse2;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.PSSParameterSpec;

import org.junit.jupiter.api.Test;

class DualDigestSignatureTest {
    /**
     * Flipping the low bit of byte 0 gives a message that differs but has the same length.
     */
    private static final byte[] MESSAGE = "handshake transcript".getBytes(StandardCharsets.US_ASCII);

    private static KeyPair keyPair(String algorithm, int size) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance(algorithm);
        generator.initialize(size);
        return generator.generateKeyPair();
    }

    /**
     * One instance is reused for signing and for every verification, so each check relies on
     * initVerify starting a fresh verification.
     */
    private static boolean verifies(DualDigestSignature signature, KeyPair keys, byte[] message, byte[] signed)
            throws Exception {
        signature.initVerify(keys.getPublic());
        signature.update(message);
        return signature.verify(signed);
    }

    @Test
    void signsAndVerifiesRsaAndEc() throws Exception {
        // Each row holds the signature algorithm, the key algorithm and the key size in bits.
        String[][] cases = {{"SHA256withRSA", "RSA", "1024"}, {"SHA256withECDSA", "EC", "256"}};
        for (String[] c : cases) {
            KeyPair keys = keyPair(c[1], Integer.parseInt(c[2]));
            DualDigestSignature signature = new DualDigestSignature(c[0]);
            signature.initSign(keys.getPrivate(), new SecureRandom());
            signature.update(MESSAGE);
            byte[] signed = signature.sign();

            assertTrue(verifies(signature, keys, MESSAGE, signed), c[0]);
            byte[] changed = MESSAGE.clone();
            changed[0] ^= 1;
            assertFalse(verifies(signature, keys, changed, signed), c[0]);
            // A fresh key pair of the same type and size must fail to verify a signature made with
            // another key.
            assertFalse(verifies(signature, keyPair(c[1], Integer.parseInt(c[2])), MESSAGE, signed), c[0]);
        }
    }

    @Test
    void signsAndVerifiesWithParameters() throws Exception {
        KeyPair keys = keyPair("RSA", 1024);
        // Uses SHA-256, MGF1 over SHA-256, a 32-byte salt and trailer field 1. The same spec is
        // passed again to initVerify.
        PSSParameterSpec pss = new PSSParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, 32, 1);
        DualDigestSignature signature = new DualDigestSignature("RSASSA-PSS");
        signature.initSign(keys.getPrivate(), pss, new SecureRandom());
        signature.update(MESSAGE, 0, MESSAGE.length);
        byte[] signed = signature.sign();

        signature.initVerify(keys.getPublic(), pss);
        signature.update(MESSAGE);
        assertTrue(signature.verify(signed));
        signature.initVerify(keys.getPublic(), pss);
        // A single zero byte is a different message from MESSAGE, so verification must fail.
        signature.update((byte) 0);
        assertFalse(signature.verify(signed));
    }

    @Test
    void dualDigestVerifiesWithOffset() throws Exception {
        KeyPair keys = keyPair("RSA", 1024);
        DualDigestSignature signature = new DualDigestSignature("NONEwithRSA");
        // Both are set before initSign, so signing starts with dual-digest mode on and both
        // digests in place.
        signature.dualDigestEnabled = true;
        signature.setDigests(MessageDigest.getInstance("MD5"), MessageDigest.getInstance("SHA-1"));
        signature.initSign(keys.getPrivate(), new SecureRandom());
        signature.update(MESSAGE);
        byte[] signed = signature.sign();
        // The signature is copied to offset 1 of an array two bytes longer. For a 1024-bit key,
        // the 128 signature bytes sit at indices 1 to 128 of 130, so verify must honour both the
        // offset and the length.
        byte[] framed = new byte[signed.length + 2];
        System.arraycopy(signed, 0, framed, 1, signed.length);

        signature.initVerify(keys.getPublic());
        signature.update(MESSAGE);
        assertTrue(signature.verify(framed, 1, signed.length));
        signature.initVerify(keys.getPublic());
        // Leaving out the message's first byte must break verification even though the signature
        // is framed correctly.
        signature.update(MESSAGE, 1, MESSAGE.length - 1);
        assertFalse(signature.verify(framed, 1, signed.length));
    }

    @Test
    void nullPrivateKeyIsRefused() throws Exception {
        DualDigestSignature signature = new DualDigestSignature("SHA256withRSA");
        // The one-, two- and three-argument forms must all throw InvalidKeyException for the same
        // null key.
        assertThrows(InvalidKeyException.class, () -> signature.initSign(null));
        assertThrows(InvalidKeyException.class, () -> signature.initSign(null, new SecureRandom()));
        assertThrows(InvalidKeyException.class, () -> signature.initSign(null, null, new SecureRandom()));
    }
}
