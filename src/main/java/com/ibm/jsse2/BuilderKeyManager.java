/*
 * Chooses private key entries for TLS from one or more KeyStore.Builder instances, naming each as
 * builder index, dot, store alias. getAliases scans every builder for key entries whose leaf
 * certificate key algorithm equals a requested type and, when issuers are given, whose chain names
 * one of them. The choose methods take the first match, and the engine variants ignore the engine
 * and use the socket ones. getEntry parses such an alias back into builder and name, so chains and
 * keys are reachable only through aliases of that shape. A builder that throws is skipped rather
 * than ending the lookup.
 */
package com.ibm.jsse2;

import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.X509ExtendedKeyManager;
import javax.security.auth.x500.X500Principal;

/**
 * Chooses among the private key entries of key store builders by key type,
 * most preferred type first, and by issuer when issuers are given. The
 * aliases it hands out are "builder index.alias in that builder's store".
 */
class BuilderKeyManager extends X509ExtendedKeyManager {
    private final List<KeyStore.Builder> builders;

    BuilderKeyManager(KeyStore.Builder builder) {
        this(Collections.singletonList(builder));
    }

    BuilderKeyManager(List<KeyStore.Builder> builders) {
        // Copying keeps the indexes encoded in handed-out aliases stable even if the caller later
        // changes its list.
        this.builders = new ArrayList<>(builders);
    }

    @Override
    public String[] getClientAliases(String keyType, Principal[] issuers) {
        return getAliases(new String[] {keyType}, issuers);
    }

    @Override
    public String chooseClientAlias(String[] keyTypes, Principal[] issuers, Socket socket) {
        String[] aliases = getAliases(keyTypes, issuers);
        // The first alias comes from the first key type, lowest builder index and the store's
        // enumeration order.
        return aliases == null ? null : aliases[0];
    }

    @Override
    public String[] getServerAliases(String keyType, Principal[] issuers) {
        return getAliases(new String[] {keyType}, issuers);
    }

    @Override
    public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) {
        return chooseClientAlias(new String[] {keyType}, issuers, socket);
    }

    @Override
    public String chooseEngineClientAlias(String[] keyTypes, Principal[] issuers, SSLEngine engine) {
        return chooseClientAlias(keyTypes, issuers, null);
    }

    @Override
    public String chooseEngineServerAlias(String keyType, Principal[] issuers, SSLEngine engine) {
        return chooseServerAlias(keyType, issuers, null);
    }

    @Override
    public X509Certificate[] getCertificateChain(String alias) {
        KeyStore.PrivateKeyEntry entry = getEntry(alias);
        if (entry == null) {
            return null;
        }
        Certificate[] chain = entry.getCertificateChain();
        X509Certificate[] result = new X509Certificate[chain.length];
        // The copy turns Certificate[] into X509Certificate[]; an element of another type would
        // make arraycopy throw ArrayStoreException.
        System.arraycopy(chain, 0, result, 0, chain.length);
        return result;
    }

    @Override
    public PrivateKey getPrivateKey(String alias) {
        KeyStore.PrivateKeyEntry entry = getEntry(alias);
        return entry == null ? null : entry.getPrivateKey();
    }

    /** The private key entry that an alias handed out by this manager names; null if none. */
    private KeyStore.PrivateKeyEntry getEntry(String alias) {
        // Splitting at the first dot lets store aliases that contain dots round-trip: "0.my.key"
        // gives builder 0 and name "my.key".
        int dot = alias == null ? -1 : alias.indexOf('.');
        if (dot < 0) {
            return null;
        }
        try {
            // A non-numeric prefix, or an index outside the list such as "-1" or "7", is caught
            // below and yields null.
            KeyStore.Builder builder = builders.get(Integer.parseInt(alias.substring(0, dot)));
            String name = alias.substring(dot + 1);
            KeyStore store = builder.getKeyStore();
            // The check makes certificate-only or secret key entries give null instead of failing
            // the cast.
            if (store.entryInstanceOf(name, KeyStore.PrivateKeyEntry.class)) {
                return (KeyStore.PrivateKeyEntry) store.getEntry(name, builder.getProtectionParameter(name));
            }
        } catch (GeneralSecurityException | NumberFormatException | IndexOutOfBoundsException e) {
            // not an alias of this manager, or its builder is not usable
        }
        return null;
    }

    /**
     * The aliases whose key is of one of the types, those of the first type
     * first, and whose chain has one of the issuers; null if none.
     */
    private String[] getAliases(String[] keyTypes, Principal[] issuers) {
        // Issuers are rebuilt as X500Principal from their names, so matching compares
        // distinguished names, not Principal implementations.
        Set<X500Principal> wanted = new HashSet<>();
        if (issuers != null) {
            for (Principal issuer : issuers) {
                wanted.add(new X500Principal(issuer.getName()));
            }
        }
        List<String> aliases = new ArrayList<>();
        // With the key type as the outer loop, types {"EC","RSA"} with an RSA key in builder 0 and
        // an EC key in builder 1 give "1.x" before "0.y".
        for (String keyType : keyTypes) {
            for (int i = 0; i < builders.size(); i++) {
                try {
                    KeyStore store = builders.get(i).getKeyStore();
                    for (String alias : Collections.list(store.aliases())) {
                        Certificate[] chain = store.getCertificateChain(alias);
                        // isKeyEntry also holds for secret keys, but those have no chain, so the
                        // null and empty checks leave them out; an empty wanted set accepts any
                        // issuer.
                        if (store.isKeyEntry(alias) && chain != null && chain.length > 0
                                && keyType.equals(chain[0].getPublicKey().getAlgorithm())
                                && (wanted.isEmpty() || hasIssuer(chain, wanted))) {
                            aliases.add(i + "." + alias);
                        }
                    }
                } catch (GeneralSecurityException e) {
                    // not usable: try the next builder
                }
            }
        }
        // Null rather than an empty array, which chooseClientAlias tests for.
        return aliases.isEmpty() ? null : aliases.toArray(new String[0]);
    }

    private static boolean hasIssuer(Certificate[] chain, Set<X500Principal> issuers) {
        for (Certificate cert : chain) {
            // Any certificate in the chain may supply the matching issuer, not only the leaf;
            // non-X.509 entries are passed over.
            if (cert instanceof X509Certificate
                    && issuers.contains(((X509Certificate) cert).getIssuerX500Principal())) {
                return true;
            }
        }
        return false;
    }
}
