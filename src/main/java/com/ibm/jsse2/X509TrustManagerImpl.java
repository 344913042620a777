/*
 * Checks client and server certificate chains alike with the PKIX validator. The PKIX parameters
 * are either built from a key store or passed in. The trusted certificates are read from the
 * parameters' trust anchors. They answer getAcceptedIssuers and cut each chain short at its first
 * trusted certificate before validation. Parameters built from a store have revocation checking
 * turned off. Where a store yields no anchor, the parameters are null and validate refuses every
 * chain.
 */
package com.ibm.jsse2;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertPathValidator;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.net.ssl.X509TrustManager;

/**
 * Accepts a certificate chain only if it validates (PKIX) to one of its
 * trusted certificates.
 */
final class X509TrustManagerImpl implements X509TrustManager {
    /** Null where nothing is trusted. */
    private final PKIXBuilderParameters parameters;
    /**
     * Holds only anchors that carry a certificate. Anchors given as a name and key are not in it,
     * so chains that end at them go through full validation.
     */
    private final Set<X509Certificate> trusted = new HashSet<>();

    /** Trusts the certificates of the store, and the first certificate of each key entry. */
    X509TrustManagerImpl(String type, KeyStore store) throws KeyStoreException {
        this(type, trustedParameters(store));
    }

    X509TrustManagerImpl(String type, PKIXBuilderParameters parameters) {
        this.parameters = parameters;
        if (parameters != null) {
            for (TrustAnchor anchor : parameters.getTrustAnchors()) {
                if (anchor.getTrustedCert() != null) {
                    trusted.add(anchor.getTrustedCert());
                }
            }
        }
    }

    private static PKIXBuilderParameters trustedParameters(KeyStore store) throws KeyStoreException {
        Set<TrustAnchor> anchors = new HashSet<>();
        for (String alias : Collections.list(store.aliases())) {
            Certificate[] chain = store.getCertificateChain(alias);
            // A certificate entry gives its stored certificate, and a key entry gives the first
            // element of its chain. Entries with a null or empty chain and certificates that are
            // not X.509 are skipped.
            Certificate cert = store.isCertificateEntry(alias) ? store.getCertificate(alias)
                    : chain != null && chain.length > 0 ? chain[0] : null;
            if (cert instanceof X509Certificate) {
                anchors.add(new TrustAnchor((X509Certificate) cert, null));
            }
        }
        // An empty store yields null instead of parameters, because PKIXBuilderParameters rejects
        // an empty anchor set.
        if (anchors.isEmpty()) {
            return null;
        }
        try {
            PKIXBuilderParameters parameters = new PKIXBuilderParameters(anchors, null);
            parameters.setRevocationEnabled(false);
            return parameters;
        } catch (GeneralSecurityException e) {
            // Failures while building the parameters are rethrown as KeyStoreException, the one
            // checked type the constructor declares.
            throw new KeyStoreException(e);
        }
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        // authType plays no part, so client and server chains get the same check.
        validate(chain);
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        validate(chain);
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return trusted.toArray(new X509Certificate[0]);
    }

    /** The chain up to its first trusted certificate must validate to a trust anchor. */
    private void validate(X509Certificate[] chain) throws CertificateException {
        if (chain == null || chain.length == 0) {
            throw new CertificateException("empty certificate chain");
        }
        if (parameters == null) {
            throw new CertificateException("no trusted certificates");
        }
        // The path keeps the certificates before the first trusted one. For the chain [leaf,
        // intermediate, trusted root], the path is [leaf, intermediate], and the root is reached
        // as an anchor, not as a path member.
        List<X509Certificate> path = new ArrayList<>();
        for (X509Certificate cert : chain) {
            if (trusted.contains(cert)) {
                break;
            }
            path.add(cert);
        }
        // When the first certificate is itself trusted, the path is empty and the chain is
        // accepted without running the validator.
        if (path.isEmpty()) {
            return;
        }
        try {
            CertPathValidator.getInstance("PKIX").validate(
                    CertificateFactory.getInstance("X.509").generateCertPath(path), parameters);
        } catch (GeneralSecurityException e) {
            // Validation and encoding failures both surface as CertificateException with the cause
            // kept.
            throw new CertificateException(e);
        }
    }
}
