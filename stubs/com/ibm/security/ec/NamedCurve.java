/*
 * Stub: stands in for the maker's named curve table, which cannot be had.
 * Own code over the JDK's "EC" AlgorithmParameters.
 */
package com.ibm.security.ec;

import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;

public final class NamedCurve {

    private NamedCurve() {
    }

    /** The parameters of a curve by name or OID; null for a curve that is not known. */
    public static ECParameterSpec getECParameterSpec(String name) {
        try {
            AlgorithmParameters parameters = AlgorithmParameters.getInstance("EC");
            parameters.init(new ECGenParameterSpec(name));
            return parameters.getParameterSpec(ECParameterSpec.class);
        } catch (GeneralSecurityException e) {
            return null;
        }
    }
}
