/*
 * Stub: stands in for the maker's X.509 certificate implementation, which
 * cannot be had. Own code over the public X509Certificate API, with the
 * members the debug logger calls.
 */
package com.ibm.security.x509;

import java.math.BigInteger;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.Date;

import javax.security.auth.x500.X500Principal;

public class X509CertImpl {
    private final X509Certificate cert;

    private X509CertImpl(X509Certificate cert) {
        this.cert = cert;
    }

    public static X509CertImpl toImpl(X509Certificate cert) {
        return new X509CertImpl(cert);
    }

    /** The certificate's information, the one attribute its callers read. */
    public Object get(String name) {
        return new X509CertInfo(cert);
    }

    public int getVersion() {
        return cert.getVersion();
    }

    public BigInteger getSerialNumber() {
        return cert.getSerialNumber();
    }

    public String getSigAlgName() {
        return cert.getSigAlgName();
    }

    public X500Principal getIssuerX500Principal() {
        return cert.getIssuerX500Principal();
    }

    public Date getNotBefore() {
        return cert.getNotBefore();
    }

    public Date getNotAfter() {
        return cert.getNotAfter();
    }

    public X500Principal getSubjectX500Principal() {
        return cert.getSubjectX500Principal();
    }

    public PublicKey getPublicKey() {
        return cert.getPublicKey();
    }
}
