/*
 * Stub: stands in for the maker's EC parameter helpers, which cannot be had.
 * Own code over the JDK's "EC" AlgorithmParameters; points are encoded
 * uncompressed (SEC 1, 2.3.3).
 */
package com.ibm.security.ec;

import java.io.IOException;
import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.EllipticCurve;
import java.util.Arrays;

public final class ECParameters {

    private ECParameters() {
    }

    /** The OID of a named curve's parameters; null for parameters of no known curve. */
    public static String getCurveName(ECParameterSpec spec) {
        try {
            AlgorithmParameters parameters = AlgorithmParameters.getInstance("EC");
            parameters.init(spec);
            return parameters.getParameterSpec(ECGenParameterSpec.class).getName();
        } catch (GeneralSecurityException e) {
            return null;
        }
    }

    public static ECPoint decodePoint(byte[] data, EllipticCurve curve) throws IOException {
        int size = fieldSize(curve);
        if (data.length != 1 + 2 * size || data[0] != 4) {
            throw new IOException("not an uncompressed point of this curve");
        }
        return new ECPoint(new BigInteger(1, Arrays.copyOfRange(data, 1, 1 + size)),
                new BigInteger(1, Arrays.copyOfRange(data, 1 + size, data.length)));
    }

    public static byte[] encodePoint(ECPoint point, EllipticCurve curve) {
        int size = fieldSize(curve);
        byte[] data = new byte[1 + 2 * size];
        data[0] = 4;
        copy(point.getAffineX(), data, 1, size);
        copy(point.getAffineY(), data, 1 + size, size);
        return data;
    }

    private static int fieldSize(EllipticCurve curve) {
        return (curve.getField().getFieldSize() + 7) / 8;
    }

    /** Writes the value right-aligned into size bytes. */
    private static void copy(BigInteger value, byte[] data, int offset, int size) {
        byte[] bytes = value.toByteArray();
        int skip = Math.max(0, bytes.length - size);
        System.arraycopy(bytes, skip, data, offset + size - (bytes.length - skip), bytes.length - skip);
    }
}
