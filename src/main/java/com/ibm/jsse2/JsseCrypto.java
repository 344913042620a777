package com.ibm.jsse2;

import com.ibm.security.ec.ECParameters;
import com.ibm.security.ec.NamedCurve;

import java.io.IOException;
import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.InvalidParameterException;
import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.EllipticCurve;
import java.security.spec.RSAPublicKeySpec;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.KeyGenerator;
import javax.crypto.Mac;
import javax.crypto.NoSuchPaddingException;

final class JsseCrypto {

    private static final int[] STRING_MASK = {30, 39, 117, 35, 118, 70, 86};

    private static final String[] stringTable = new String[74];

    static {
        int next = unpack(stringTable, 0, "", '\u0014', 35, STRING_MASK);
        unpack(stringTable, next, "", '\u0016', 76, STRING_MASK);
    }

    private static final String string0 = stringTable[0];
    static final String string1 = stringTable[1];
    private static final String string2 = stringTable[2];
    private static final String string3 = stringTable[3];
    static final String string4 = stringTable[4];
    private static final String string5 = stringTable[5];
    private static final String string6 = stringTable[6];
    private static final String string7 = stringTable[7];
    private static final String string8 = stringTable[8];
    private static final String string9 = stringTable[9];
    private static final String string10 = stringTable[10];
    private static final String string11 = stringTable[11];
    private static final String string12 = stringTable[12];
    private static final String string13 = stringTable[13];
    private static final String string14 = stringTable[14];
    private static final String string15 = stringTable[15];
    private static final String string16 = stringTable[16];
    private static final String string17 = stringTable[17];
    private static final String string18 = stringTable[18];
    private static final String string19 = stringTable[19];
    private static final String string20 = stringTable[20];
    private static final String string21 = stringTable[21];
    private static final String string22 = stringTable[22];
    private static final String string23 = stringTable[23];
    private static final String string24 = stringTable[24];
    private static final String string25 = stringTable[25];
    private static final String string26 = stringTable[26];
    private static final String string27 = stringTable[27];
    private static final String string28 = stringTable[28];
    private static final String string29 = stringTable[29];
    static final String string30 = stringTable[30];
    private static final String string31 = stringTable[31];
    private static final String string32 = stringTable[32];
    private static final String string33 = stringTable[33];
    private static final String string34 = stringTable[34];
    private static final String string35 = stringTable[35];
    private static final String string36 = stringTable[36];
    private static final String string37 = stringTable[37];
    private static final String string38 = stringTable[38];
    static final String string39 = stringTable[39];
    private static final String string40 = stringTable[40];
    private static final String string41 = stringTable[41];
    private static final String string42 = stringTable[42];
    private static final String string43 = stringTable[43];
    private static final String string44 = stringTable[44];
    private static final String string45 = stringTable[45];
    private static final String string46 = stringTable[46];
    private static final String string47 = stringTable[47];
    private static final String string48 = stringTable[48];
    private static final String string49 = stringTable[49];
    private static final String string50 = stringTable[50];
    static final String string51 = stringTable[51];
    private static final String string52 = stringTable[52];
    private static final String string53 = stringTable[53];
    private static final String string54 = stringTable[54];
    static final String string55 = stringTable[55];
    static final String string56 = stringTable[56];
    static final String string57 = stringTable[57];
    private static final String string58 = stringTable[58];
    private static final String string59 = stringTable[59];
    static final String string60 = stringTable[60];
    static final String string61 = stringTable[61];
    private static final String string62 = stringTable[62];
    private static final String string63 = stringTable[63];
    static final String string64 = stringTable[64];
    private static final String string65 = stringTable[65];
    private static final String string66 = stringTable[66];
    static final String string67 = stringTable[67];
    private static final String string68 = stringTable[68];
    private static final String string69 = stringTable[69];
    static final String string70 = stringTable[70];
    static final String string71 = stringTable[71];
    private static final String string72 = stringTable[72];
    static final String string73 = stringTable[73];

    static final boolean fallbackEnabled = PropertyUtil.getBoolean(string22, true);

    private static Boolean cachedFlag = null;

    static String providerName;

    private JsseCrypto() {
    }

    // Packed records are XOR-masked and each is preceded by its length char; the first length is passed in
    private static int unpack(String[] table, int index, String packed, int firstLength, int key, int[] mask) {
        int length = firstLength;
        int pos = 0;
        while (true) {
            if (packed.isEmpty()) return index;
            char[] chars = packed.substring(pos, pos + length).toCharArray();
            for (int i = 0; i < chars.length; i++) {
                chars[i] = (char) (chars[i] ^ (key ^ mask[i % mask.length]));
            }
            table[index++] = new String(chars).intern();
            pos += length;
            if (pos >= packed.length()) {
                return index;
            }
            length = packed.charAt(pos++);
        }
    }

    static boolean isAvailable() {
        return true;
    }

    static boolean isSupportedCurveName(String curveName) {
        int curveSize = Integer.parseInt(curveName.substring(5));
        return CurveProviders.containsCurveSize(curveSize);
    }

    static boolean isSupportedCurveSize(Integer curveSize) {
        return CurveProviders.containsCurveSize(curveSize);
    }

    static String getCurveProviderName(Integer curveSize) {
        return CurveProviders.getProviderForCurveSize(curveSize);
    }

    static boolean isFlagEnabled() {
        return DefaultFlags.enabled;
    }

    static Cipher getCipher(String transformation) throws NoSuchAlgorithmException {
        Cipher cipher;
        try {
            if (ProviderConfig.isConfigured()) {
                cipher = Cipher.getInstance(transformation, ProviderConfig.getProviderName());
            } else {
                cipher = Cipher.getInstance(transformation);
            }

            if (SSLLogger.isOn) {
                if (SSLLogger.isOn(string35)) {
                    SSLLogger.fine(string44 + transformation + string37);
                }
            }
            return cipher;
        } catch (NoSuchProviderException nspe) {
            throw new RuntimeException(string2 + ProviderConfig.getProviderName() + string72 + transformation + " ", nspe);
        } catch (NoSuchPaddingException nspe) {
            throw new NoSuchAlgorithmException(nspe);
        }
    }

    static Cipher getCipherWithDefaultProvider(String transformation) throws NoSuchAlgorithmException {
        Cipher cipher;
        try {
            if (ProviderConfig.isConfigured()) {
                cipher = Cipher.getInstance(transformation, ProviderConfig.getProviderName());
            } else {
                cipher = Cipher.getInstance(transformation, string48);
            }

            if (SSLLogger.isOn) {
                if (SSLLogger.isOn(string35)) {
                    SSLLogger.fine(string3 + transformation + string42 + cipher.getProvider());
                }
            }
            return cipher;
        } catch (NoSuchProviderException nspe) {
            throw new RuntimeException(string2 + ProviderConfig.getProviderName() + string9 + transformation + " ", nspe);
        } catch (NoSuchPaddingException nspe) {
            throw new NoSuchAlgorithmException(nspe);
        }
    }

    static Signature getSignature(String algorithm) throws NoSuchAlgorithmException {
        Signature signature;
        try {
            if (ProviderConfig.isConfigured()) {
                signature = Signature.getInstance(algorithm, ProviderConfig.getProviderName());
            } else {
                signature = Signature.getInstance(algorithm);
            }

            if (SSLLogger.isOn) {
                if (SSLLogger.isOn(string35)) {
                    SSLLogger.fine(string69 + algorithm + string37);
                }
            }
            return signature;
        } catch (NoSuchProviderException nspe) {
            throw new RuntimeException(string2 + ProviderConfig.getProviderName() + string20 + algorithm + " ", nspe);
        }
    }

    private static KeyGenerator getKeyGeneratorFromProviders(String algorithm) throws NoSuchAlgorithmException {
        if (SSLLogger.isOn) {
            if (SSLLogger.isOn(string35)) {
                SSLLogger.fine(string27 + algorithm + "");
            }
        }

        Provider[] providers = Security.getProviders();
        for (int i = 0; i < providers.length; i++) {
            String name = providers[i].getName();
            if (string24.equalsIgnoreCase(name) || string40.equalsIgnoreCase(name)
                    || string47.equalsIgnoreCase(name) || string58.equalsIgnoreCase(name)) {
                try {
                    return KeyGenerator.getInstance(algorithm, name);
                } catch (Exception e) {
                    // try the next provider
                }
            }
        }
        throw new NoSuchAlgorithmException(algorithm);
    }

    static KeyGenerator getKeyGenerator(String algorithm) throws NoSuchAlgorithmException {
        KeyGenerator generator;
        try {
            if (ProviderConfig.isConfigured()) {
                generator = KeyGenerator.getInstance(algorithm, ProviderConfig.getProviderName());

                if (SSLLogger.isOn) {
                    if (SSLLogger.isOn(string35)) {
                        SSLLogger.fine(string63 + algorithm + string37);
                    }
                }
            } else if (algorithm.equalsIgnoreCase(string21)) {
                generator = getKeyGeneratorFromProviders(algorithm);
            } else {
                generator = KeyGenerator.getInstance(algorithm);
            }

            if (SSLLogger.isOn) {
                if (SSLLogger.isOn(string35)) {
                    SSLLogger.fine(string63 + algorithm + string37);
                }
            }
            return generator;
        } catch (NoSuchProviderException nspe) {
            throw new RuntimeException(string2 + ProviderConfig.getProviderName() + string31 + algorithm + " ", nspe);
        }
    }

    static KeyGenerator getKeyGeneratorOrFallback(String algorithm) throws NoSuchAlgorithmException {
        KeyGenerator generator;
        try {
            if (ProviderConfig.isConfigured()) {
                generator = KeyGenerator.getInstance(algorithm, ProviderConfig.getProviderName());
            } else {
                generator = getKeyGeneratorFromProviders(algorithm);
            }

            if (SSLLogger.isOn) {
                if (SSLLogger.isOn(string35)) {
                    SSLLogger.fine(string12 + algorithm + string42 + generator.getProvider());
                }
            }
            return generator;
        } catch (NoSuchProviderException nspe) {
            throw new RuntimeException(string2 + ProviderConfig.getProviderName() + string52 + algorithm + " ", nspe);
        }
    }

    static KeyPairGenerator getKeyPairGenerator(String algorithm) throws NoSuchAlgorithmException {
        KeyPairGenerator generator;
        try {
            if (ProviderConfig.isConfigured()) {
                generator = KeyPairGenerator.getInstance(algorithm, ProviderConfig.getProviderName());
            } else {
                generator = KeyPairGenerator.getInstance(algorithm);
            }

            if (SSLLogger.isOn) {
                if (SSLLogger.isOn(string35)) {
                    SSLLogger.fine(string32 + algorithm + string37);
                }
            }
            return generator;
        } catch (NoSuchProviderException nspe) {
            throw new RuntimeException(string2 + ProviderConfig.getProviderName() + string18 + algorithm + " ", nspe);
        }
    }

    static KeyPairGenerator getKeyPairGeneratorForSize(String algorithm, int size) throws NoSuchAlgorithmException {
        String provider = null;
        try {
            provider = getCurveProviderName(size);
            return KeyPairGenerator.getInstance(algorithm, provider);
        } catch (NoSuchProviderException nspe) {
            throw new RuntimeException(string2 + provider + string45 + algorithm + " ", nspe);
        }
    }

    static KeyAgreement getKeyAgreement(String algorithm) throws NoSuchAlgorithmException {
        KeyAgreement agreement;
        try {
            if (ProviderConfig.isConfigured()) {
                agreement = KeyAgreement.getInstance(algorithm, ProviderConfig.getProviderName());
            } else {
                agreement = KeyAgreement.getInstance(algorithm);
            }

            if (SSLLogger.isOn) {
                if (SSLLogger.isOn(string13)) {
                    SSLLogger.fine(string5 + algorithm + string25 + agreement.getProvider());
                }
            }
            return agreement;
        } catch (NoSuchProviderException nspe) {
            throw new RuntimeException(string11 + ProviderConfig.getProviderName() + string26 + algorithm + " ", nspe);
        }
    }

    static KeyAgreement getKeyAgreementForSize(String algorithm, int size) throws NoSuchAlgorithmException {
        String provider = null;
        try {
            provider = getCurveProviderName(size);
            return KeyAgreement.getInstance(algorithm, provider);
        } catch (NoSuchProviderException nspe) {
            throw new RuntimeException(string2 + provider + string29 + algorithm + " ", nspe);
        }
    }

    static Mac getMac(String algorithm) throws NoSuchAlgorithmException {
        Mac mac;
        try {
            if (ProviderConfig.isConfigured()) {
                mac = Mac.getInstance(algorithm, ProviderConfig.getProviderName());
            } else {
                mac = Mac.getInstance(algorithm);
            }

            if (SSLLogger.isOn) {
                if (SSLLogger.isOn(string35)) {
                    SSLLogger.fine(string0 + algorithm + string10);
                }
            }
            return mac;
        } catch (NoSuchProviderException nspe) {
            throw new RuntimeException(string2 + ProviderConfig.getProviderName() + string14 + algorithm + " ", nspe);
        }
    }

    static KeyFactory getKeyFactory(String algorithm) throws NoSuchAlgorithmException {
        KeyFactory factory;
        try {
            if (ProviderConfig.isConfigured()) {
                factory = KeyFactory.getInstance(algorithm, ProviderConfig.getProviderName());
            } else {
                factory = KeyFactory.getInstance(algorithm);
            }

            if (SSLLogger.isOn) {
                if (SSLLogger.isOn(string35)) {
                    SSLLogger.fine(string65 + algorithm + string42 + factory.getProvider());
                }
            }
            return factory;
        } catch (NoSuchProviderException nspe) {
            throw new RuntimeException(string2 + ProviderConfig.getProviderName() + string19 + algorithm + " ", nspe);
        }
    }

    static KeyFactory getKeyFactoryForSize(String algorithm, int size) throws NoSuchAlgorithmException {
        KeyFactory factory;
        try {
            String curveProvider = getCurveProviderName(size);
            factory = KeyFactory.getInstance(algorithm, curveProvider);

            if (SSLLogger.isOn) {
                if (SSLLogger.isOn(string35)) {
                    SSLLogger.fine(string15 + algorithm + string42 + factory.getProvider());
                }
            }
            return factory;
        } catch (NoSuchProviderException nspe) {
            throw new RuntimeException(string2 + ProviderConfig.getProviderName() + string46 + algorithm + " ", nspe);
        }
    }

    static AlgorithmParameters getAlgorithmParameters(String algorithm, String curveName) throws NoSuchAlgorithmException {
        AlgorithmParameters parameters;
        try {
            if (ProviderConfig.isConfigured()) {
                parameters = AlgorithmParameters.getInstance(algorithm, ProviderConfig.getProviderName());
            } else {
                parameters = AlgorithmParameters.getInstance(algorithm);
            }

            if (SSLLogger.isOn) {
                if (SSLLogger.isOn(string35)) {
                    SSLLogger.fine(string17 + algorithm + string23 + curveName + string42 + parameters.getProvider());
                }
            }
            return parameters;
        } catch (NoSuchProviderException nspe) {
            throw new RuntimeException(string2 + ProviderConfig.getProviderName() + string34 + algorithm + " ", nspe);
        }
    }

    static MessageDigest getDefaultDigest() {
        return getMessageDigest(string8);
    }

    static MessageDigest getAlternateDigest() {
        return getMessageDigest(string6);
    }

    static MessageDigest getMessageDigest(String algorithm) {
        MessageDigest md;
        try {
            if (ProviderConfig.isConfigured()) {
                md = MessageDigest.getInstance(algorithm, ProviderConfig.getProviderName());
            } else {
                md = MessageDigest.getInstance(algorithm);
            }

            if (SSLLogger.isOn) {
                if (SSLLogger.isOn(string35)) {
                    SSLLogger.fine(string68 + algorithm + string42 + md.getProvider());
                }
            }
            return md;
        } catch (NoSuchAlgorithmException exc) {
            throw new RuntimeException(string50 + algorithm + string59, exc);
        } catch (NoSuchProviderException nspe) {
            throw new RuntimeException(string16 + algorithm + string7 + ProviderConfig.getProviderName() + string49, nspe);
        }
    }

    static int getRsaModulusBits(PublicKey key) {
        BigInteger modulus;
        if (key instanceof RSAPublicKey) {
            RSAPublicKey rKey = (RSAPublicKey) key;
            modulus = rKey.getModulus();
        } else {
            RSAPublicKeySpec spec = getRsaPublicKeySpec(key);
            modulus = spec.getModulus();
        }
        return modulus.bitLength();
    }

    static RSAPublicKeySpec getRsaPublicKeySpec(PublicKey key) {
        if (key instanceof RSAPublicKey) {
            RSAPublicKey rKey = (RSAPublicKey) key;
            return new RSAPublicKeySpec(rKey.getModulus(), rKey.getPublicExponent());
        }

        try {
            KeyFactory keyFactory;
            if (ProviderConfig.isConfigured()) {
                keyFactory = KeyFactory.getInstance(string41, ProviderConfig.getProviderName());
            } else {
                keyFactory = KeyFactory.getInstance(string56);
            }
            if (SSLLogger.isOn) {
                if (SSLLogger.isOn(string35)) {
                    SSLLogger.fine(string53 + keyFactory.getProvider());
                }
            }
            return keyFactory.getKeySpec(key, RSAPublicKeySpec.class);
        } catch (NoSuchProviderException e) {
            throw new RuntimeException(string2 + ProviderConfig.getProviderName() + string33, e);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static ECParameterSpec getNamedCurveSpec(String curveName) {
        return NamedCurve.getECParameterSpec(curveName);
    }

    static String getCurveName(ECParameterSpec params) {
        return ECParameters.getCurveName(params);
    }

    static ECPoint decodeEcPoint(byte[] bytes, EllipticCurve curve)
            throws IOException {
        return ECParameters.decodePoint(bytes, curve);
    }

    static byte[] encodeEcPoint(ECPoint point, EllipticCurve curve) {
        return ECParameters.encodePoint(point, curve);
    }

    static SecureRandom getSecureRandom() {
        String algorithmName = string54;
        try {
            SecureRandom result;
            if (ProviderConfig.isConfigured()) {
                result = SecureRandom.getInstance(string62, ProviderConfig.getProviderName());
            } else {
                result = SecureRandom.getInstance(algorithmName);
            }

            if (SSLLogger.isOn) {
                if (SSLLogger.isOn(string35)) {
                    SSLLogger.fine(string66 + result.getAlgorithm() + string42 + result.getProvider());
                }
            }
            return result;
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(string43 + algorithmName + string49, e);
        } catch (NoSuchProviderException e) {
            throw new RuntimeException(string28 + algorithmName + string38 + ProviderConfig.getProviderName() + string49, e);
        }
    }

    static boolean isNamedCurveSupported(String curveName) {
        try {
            KeyPairGenerator kpg = getKeyPairGenerator(string36);
            ECGenParameterSpec spec = new ECGenParameterSpec(curveName);
            SecureRandom random = getSecureRandom();
            kpg.initialize(spec, random);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean isCryptoReady() {
        if (ProviderConfig.isConfigured() || !isFlagEnabled()) {
            return false;
        }

        return true;
    }

    private static class DefaultFlags {
        private final static boolean enabled = true;
    }

    private static class CurveProviders {

        private static Map<Integer, String> curveProviders;

        static {
            String[] strings = new String[16];
            int[] mask = {112, 3, 66, 111, 75, 20, 2};
            int next = unpack(strings, 0, "", '\t', 8, mask);
            unpack(strings, next, "", '\u0004', 25, mask);

            Map<Integer, String> tempMap = new HashMap<>();

            Integer[] curveSizes = {};

            for (int i = 0; i < curveSizes.length; i++) {
                String providerName = null;
                try {
                    if (ProviderConfig.isConfigured()) {
                        KeyPairGenerator kpg = KeyPairGenerator.getInstance(strings[7], ProviderConfig.getProviderName());
                        kpg.initialize(curveSizes[i]);
                        providerName = kpg.getProvider().getName();
                    } else {
                        KeyPairGenerator kpg = KeyPairGenerator.getInstance(strings[11]);
                        kpg.initialize(curveSizes[i]);
                        providerName = kpg.getProvider().getName();
                    }
                } catch (InvalidParameterException ipe) {
                    if (ProviderConfig.isConfigured()) {
                        providerName = null;
                    } else if (JsseCrypto.isFlagEnabled()) {
                        providerName = strings[1];
                    } else {
                        providerName = null;
                    }
                } catch (NoSuchAlgorithmException nsae) {
                    throw new RuntimeException(strings[3], nsae);
                } catch (NoSuchProviderException nspe) {
                    providerName = null;
                } catch (RuntimeException rte) {
                    if (!System.getProperty(strings[12]).contains(strings[14])) {
                        throw rte;
                    }

                    if (!rte.getClass().getName().equals(strings[9])) {
                        throw rte;
                    }

                    if (SSLLogger.isOn) {
                        if (SSLLogger.isOn(strings[10])) {
                            SSLLogger.fine(strings[15] + curveSizes[i]);
                        }
                    }

                    String exceptionString = rte.toString();
                    boolean messageMatches = exceptionString.indexOf(strings[4]) != -1;
                    if (SSLLogger.isOn) {
                        if (SSLLogger.isOn(strings[13])) {
                            SSLLogger.fine(strings[6] + messageMatches + strings[0] + exceptionString);
                        }
                    }
                    if (messageMatches) {
                        if (SSLLogger.isOn) {
                            if (SSLLogger.isOn(strings[13])) {
                                SSLLogger.fine(strings[2]);
                            }
                        }
                        if (JsseCrypto.isFlagEnabled()) {
                            providerName = strings[5];
                        } else {
                            providerName = null;
                        }
                    } else {
                        if (SSLLogger.isOn) {
                            if (SSLLogger.isOn(strings[13])) {
                                SSLLogger.fine(strings[8]);
                            }
                        }
                        throw rte;
                    }
                }
                tempMap.put(curveSizes[i], providerName);
            }
            curveProviders = Collections.unmodifiableMap(tempMap);
        }

        static boolean containsCurveSize(Integer curveSize) {
            return curveProviders.get(curveSize) != null;
        }

        static String getProviderForCurveSize(Integer curveSize) {
            return curveProviders.get(curveSize);
        }
    }

}
