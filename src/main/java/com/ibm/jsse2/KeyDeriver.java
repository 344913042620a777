package com.ibm.jsse2;

import java.io.IOException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.SecretKey;

/** Derives a named key from a secret. */
interface KeyDeriver {
    SecretKey deriveKey(String type, AlgorithmParameterSpec params) throws IOException;
}
