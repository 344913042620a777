package com.ibm.jsse2.util;

import java.security.cert.X509Certificate;

/** Certificate extension look-ups. */
final class CertificateUtil {

    private CertificateUtil() {
    }

    /** Whether the certificate carries the extension of that OID. */
    static boolean hasOid(X509Certificate certificate, String oid) {
        return certificate.getExtensionValue(oid) != null;
    }
}
