package com.ibm.jsse2;

/** The TLS protocol versions. */
enum ProtocolVersion {
    TLS10("TLSv1"),
    TLS11("TLSv1.1"),
    TLS12("TLSv1.2"),
    TLS13("TLSv1.3");

    final String name;

    ProtocolVersion(String name) {
        this.name = name;
    }

    /** TLS 1.3 derives its keys with HKDF instead of a PRF. */
    boolean useKdf() {
        return this == TLS13;
    }
}
