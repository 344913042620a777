/*
 * Stub: stands in for the maker's to-be-signed certificate information, which
 * cannot be had. Own code over the public X509Certificate API.
 */
package com.ibm.security.x509;

import java.security.cert.X509Certificate;

public class X509CertInfo {
    private final X509Certificate cert;

    X509CertInfo(X509Certificate cert) {
        this.cert = cert;
    }

    /** The certificate's extensions, the one attribute its callers read; null where it has none. */
    public Object get(String name) {
        CertificateExtensions extensions = new CertificateExtensions(cert);
        return extensions.getAllExtensions().isEmpty() ? null : extensions;
    }
}
