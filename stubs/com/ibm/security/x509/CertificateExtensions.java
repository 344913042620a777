/*
 * Stub: stands in for the maker's certificate extension set, which cannot be
 * had. Own code over the public X509Certificate API.
 */
package com.ibm.security.x509;

import java.io.IOException;
import java.io.OutputStream;
import java.security.cert.Extension;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Set;

public class CertificateExtensions {
    private final Collection<Extension> extensions = new ArrayList<>();

    CertificateExtensions(X509Certificate cert) {
        add(cert, cert.getCriticalExtensionOIDs(), true);
        add(cert, cert.getNonCriticalExtensionOIDs(), false);
    }

    private void add(X509Certificate cert, Set<String> oids, boolean critical) {
        if (oids == null) {
            return;
        }
        for (String oid : oids) {
            byte[] value = cert.getExtensionValue(oid);
            extensions.add(new Extension() {
                public String getId() {
                    return oid;
                }

                public boolean isCritical() {
                    return critical;
                }

                public byte[] getValue() {
                    return value.clone();
                }

                // This stub writes only the bytes from getExtensionValue. The Extension interface
                // asks encode for the DER encoding of the whole extension, with its OID and
                // critical flag.
                public void encode(OutputStream out) throws IOException {
                    out.write(value);
                }

                @Override
                public String toString() {
                    return oid + (critical ? " (critical)" : "");
                }
            });
        }
    }

    public Collection<Extension> getAllExtensions() {
        return extensions;
    }
}
