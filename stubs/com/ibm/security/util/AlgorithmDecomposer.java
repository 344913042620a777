/*
 * Stub: stands in for the maker's algorithm decomposer, which cannot be had.
 * Own code that hands on to the JDK's decomposer of the same member.
 */
package com.ibm.security.util;

import java.util.Set;

public class AlgorithmDecomposer {
    private final sun.security.util.AlgorithmDecomposer decomposer = new sun.security.util.AlgorithmDecomposer();

    /** The algorithm names a transformation or signature name is made of. */
    public Set<String> decompose(String algorithm) {
        return decomposer.decompose(algorithm);
    }
}
