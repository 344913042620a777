/*
 * Tests JsseCrypto's factory lookups with and without a configured provider, and its curve, point,
 * RSA and HMAC helpers. providerName is a static field. Tests set it directly, and clearProvider
 * resets it after each test so no later lookup stays bound to a provider. With no provider, each
 * lookup must succeed from the installed providers, and both readiness checks must be true. With a
 * provider set, each lookup must come from that provider, and a missing algorithm or provider must
 * fail instead of falling back. The helpers are checked by round trips and fixed HKDF vectors.
 */
package com.ibm.jsse2;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.security.KeyPairGenerator;
import java.security.NoSuchProviderException;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.util.HexFormat;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class JsseCryptoTest {

    @AfterEach
    void clearProvider() {
        // Without this reset, a provider name set in one test would redirect every lookup in the
        // tests that follow.
        JsseCrypto.providerName = null;
    }

    @Test
    void lookupsWithoutConfiguredProviderComeFromAnyProvider() throws Exception {
        assertEquals("AES/GCM/NoPadding", JsseCrypto.getCipher("AES/GCM/NoPadding").getAlgorithm());
        assertEquals("SHA256withRSA", JsseCrypto.getSignature("SHA256withRSA").getAlgorithm());
        // AES keys default to 128 bits here: 16 encoded bytes times 8.
        assertEquals(128, keySize(JsseCrypto.getKeyGenerator("AES").generateKey()));
        assertEquals("EC", JsseCrypto.getKeyPairGenerator("EC").generateKeyPair().getPublic().getAlgorithm());
        assertEquals("ECDH", JsseCrypto.getKeyAgreement("ECDH").getAlgorithm());
        // HmacSHA256 produces 32-byte tags.
        assertEquals(32, JsseCrypto.getMac("HmacSHA256").getMacLength());
        assertEquals("RSA", JsseCrypto.getKeyFactory("RSA").getAlgorithm());
        assertEquals("EC", JsseCrypto.getAlgorithmParameters("EC", "secp256r1").getAlgorithm());
        assertEquals(32, JsseCrypto.getMessageDigest("SHA-256").getDigestLength());
        assertTrue(JsseCrypto.isFlagEnabled());
        assertTrue(JsseCrypto.isCryptoReady());
    }

    private static int keySize(SecretKey key) {
        // Counts bits from the encoded length, so a 16-byte key gives 128.
        return key.getEncoded().length * 8;
    }

    @Test
    void configuredProviderServesEveryLookup() throws Exception {
        JsseCrypto.providerName = "SunJCE";

        assertEquals("SunJCE", JsseCrypto.getCipher("AES/CBC/NoPadding").getProvider().getName());
        assertEquals("SunJCE", JsseCrypto.getMac("HmacSHA256").getProvider().getName());
        assertEquals("SunJCE", JsseCrypto.getKeyGenerator("AES").getProvider().getName());
        assertEquals("SunJCE", JsseCrypto.getKeyAgreement("DH").getProvider().getName());
        // isCryptoReady is expected to be false once a provider is configured.
        assertFalse(JsseCrypto.isCryptoReady());

        // SunJCE has no SHA-256 digest: the configured provider is not passed over
        assertThrows(RuntimeException.class, () -> JsseCrypto.getMessageDigest("SHA-256"));
    }

    @Test
    void unknownConfiguredProviderFails() {
        JsseCrypto.providerName = "NoSuchProvider";

        // The NoSuchProviderException arrives as the cause of a RuntimeException, for signatures
        // and ciphers alike.
        RuntimeException e = assertThrows(RuntimeException.class, () -> JsseCrypto.getSignature("SHA256withRSA"));
        assertInstanceOf(NoSuchProviderException.class, e.getCause());
        assertInstanceOf(NoSuchProviderException.class,
                assertThrows(RuntimeException.class, () -> JsseCrypto.getCipher("AES/GCM/NoPadding")).getCause());
    }

    @Test
    void namedCurvesAndPointsRoundTrip() throws Exception {
        ECParameterSpec spec = JsseCrypto.getNamedCurveSpec("secp256r1");
        // Maps the spec to a name and back; both conversions must give the same curve and
        // generator.
        String name = JsseCrypto.getCurveName(spec);
        assertEquals(spec.getCurve(), JsseCrypto.getNamedCurveSpec(name).getCurve());
        assertEquals(spec.getGenerator(), JsseCrypto.getNamedCurveSpec(name).getGenerator());

        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(new ECGenParameterSpec("secp256r1"));
        ECPublicKey key = (ECPublicKey) generator.generateKeyPair().getPublic();
        byte[] encoded = JsseCrypto.encodeEcPoint(key.getW(), spec.getCurve());
        // An uncompressed point on a 256-bit curve is one tag byte, 4, followed by 32-byte x and y
        // coordinates: 1 + 32 + 32 = 65.
        assertEquals(65, encoded.length);
        assertEquals(4, encoded[0]);
        assertEquals(key.getW(), JsseCrypto.decodeEcPoint(encoded, spec.getCurve()));

        // Tag 2 marks a compressed point, which decodeEcPoint must reject with IOException.
        encoded[0] = 2;
        assertThrows(IOException.class, () -> JsseCrypto.decodeEcPoint(encoded, spec.getCurve()));
    }

    @Test
    void rsaModulusBits() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        assertEquals(1024, JsseCrypto.getRsaModulusBits(generator.generateKeyPair().getPublic()));
    }

    /** RFC 5869, test case 1: the HKDF that session ticket keys are derived with. */
    @Test
    void hmacExtractAndExpandFollowRfc5869() throws Exception {
        HexFormat hex = HexFormat.of();
        Hmac hmac = new Hmac(CipherSuite.HashAlgorithm.H_SHA256.name);
        // The salt comes first, then the input keying material of 22 bytes of 0x0b. The result is
        // a 32-byte PRK.
        SecretKey prk = hmac.extractFromBytes(hex.parseHex("000102030405060708090a0b0c"),
                new SecretKeySpec(hex.parseHex("0b".repeat(22)), "HKDF"), "PRK");
        assertArrayEquals(hex.parseHex("077709362c2e32df0ddc3f0dc47bba6390b6c73bb50f9c3122ec844ad7c2b3e5"),
                prk.getEncoded());

        // Asking for 42 bytes takes two 32-byte HMAC blocks, with the second cut to its first 10
        // bytes.
        SecretKey okm = hmac.expand(prk, hex.parseHex("f09d82478f0519d27ef4"), 42, "OKM");
        assertArrayEquals(hex.parseHex("3cb25f25faacd57a90434f64d0362f2a2d2d0a90cf1a5a4c"
                + "5db02d56ecc4c5bf34007208d5b887185865"), okm.getEncoded());
    }
}
