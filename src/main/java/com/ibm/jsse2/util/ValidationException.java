package com.ibm.jsse2.util;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

/** A certificate that failed a check, with the reason and the certificate. */
class ValidationException extends CertificateException {
    private static final long serialVersionUID = 1L;

    /** The certificate is not fit for the use it was checked for. */
    static final Object REASON = "certificate usage";

    final Object reason;
    final transient X509Certificate certificate;

    ValidationException(String message, Object reason, X509Certificate certificate) {
        super(message);
        this.reason = reason;
        this.certificate = certificate;
    }
}
