/*
 * Tests the trust and key manager factories as the JCA creates them. They are registered under the
 * names Store, PKIX and Builder in a provider made for this test. Both stores are loaded once
 * before all tests and are only read. The one test that needs an extra store builds its own. The
 * trust cases check which chains are accepted and which issuers are reported. The key manager
 * cases check alias choice by key type and issuer, and how each prefixed alias leads back to the
 * store it came from. The last cases check that wrong parameters, a wrong password and calls made
 * before init are refused.
 */
package com.ibm.jsse2;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.InputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.Principal;
import java.security.Provider;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.PKIXParameters;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.util.List;

import javax.net.ssl.CertPathTrustManagerParameters;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.KeyStoreBuilderParameters;
import javax.net.ssl.ManagerFactoryParameters;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509ExtendedKeyManager;
import javax.net.ssl.X509TrustManager;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The factories as the JCA hands them out. server.p12 holds the keys "rsa" and
 * "ec", issued by Test-CA, and "rsa-other", issued by Other-CA; trust.p12 holds
 * Test-CA alone. Both have the password "changeit". The key managers hand out
 * aliases as "builder index.alias".
 */
class ManagerFactoriesTest {
    private static final char[] PASSWORD = "changeit".toCharArray();
    /**
     * Each entry maps a service name to a class name. The JCA creates the class from that name
     * when getInstance is called with PROVIDER.
     */
    private static final Provider PROVIDER = new Provider("TestTLS", "1.0", "factories under test") {
        {
            put("TrustManagerFactory.Store", AbstractTrustManagerFactory.KeyStoreOnlyTrustManagerFactory.class.getName());
            put("TrustManagerFactory.PKIX", AbstractTrustManagerFactory.PKIXTrustManagerFactory.class.getName());
            put("KeyManagerFactory.Store", KeyManagerFactoryImpl.StoreKeyManagerFactory.class.getName());
            put("KeyManagerFactory.Builder", KeyManagerFactoryImpl.BuilderKeyManagerFactory.class.getName());
        }
    };

    private static KeyStore keys;
    private static KeyStore trust;

    @BeforeAll
    static void loadStores() throws Exception {
        // Loaded once for all tests, so no test may add to or change these stores.
        keys = load("/server.p12");
        trust = load("/trust.p12");
    }

    private static KeyStore load(String name) throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = ManagerFactoriesTest.class.getResourceAsStream(name)) {
            store.load(in, PASSWORD);
        }
        return store;
    }

    private static X509Certificate[] chain(String alias) throws Exception {
        // Copies the stored chain into an X509Certificate array. A non-X.509 element would fail
        // with ArrayStoreException.
        return (X509Certificate[]) List.of(keys.getCertificateChain(alias)).toArray(new X509Certificate[0]);
    }

    private static X509TrustManager trustManager(String algorithm, KeyStore store) throws Exception {
        TrustManagerFactory factory = TrustManagerFactory.getInstance(algorithm, PROVIDER);
        factory.init(store);
        // Only the first trust manager is used.
        return (X509TrustManager) factory.getTrustManagers()[0];
    }

    private static X509ExtendedKeyManager keyManager(String algorithm, ManagerFactoryParameters parameters) throws Exception {
        KeyManagerFactory factory = KeyManagerFactory.getInstance(algorithm, PROVIDER);
        // Null parameters selects the key-store-and-password init with the shared server store.
        // Otherwise the ManagerFactoryParameters form is used.
        if (parameters == null) {
            factory.init(keys, PASSWORD);
        } else {
            factory.init(parameters);
        }
        return (X509ExtendedKeyManager) factory.getKeyManagers()[0];
    }

    @Test
    void trustManagersFromStoreAcceptOnlyChainsToTrustedCertificates() throws Exception {
        // Both factories built from trust.p12 must behave the same.
        for (String algorithm : new String[] {"Store", "PKIX"}) {
            X509TrustManager manager = trustManager(algorithm, trust);

            manager.checkServerTrusted(chain("rsa"), "RSA");
            // A lone leaf certificate passes because its issuer, Test-CA, is trusted.
            manager.checkClientTrusted(new X509Certificate[] {chain("ec")[0]}, "EC");
            // Test-CA is the only trusted certificate, so it is the only accepted issuer.
            assertArrayEquals(new Object[] {trust.getCertificate("ca")}, manager.getAcceptedIssuers());
            // The rsa-other chain leads to Other-CA, which trust.p12 does not hold.
            assertThrows(CertificateException.class, () -> manager.checkServerTrusted(chain("rsa-other"), "RSA"));
        }
    }

    @Test
    void pkixTrustManagerFromCertPathParameters() throws Exception {
        // An empty X509CertSelector matches any target. Revocation is off, so validation needs no
        // revocation data.
        PKIXBuilderParameters parameters = new PKIXBuilderParameters(trust, new X509CertSelector());
        parameters.setRevocationEnabled(false);
        TrustManagerFactory factory = TrustManagerFactory.getInstance("PKIX", PROVIDER);
        factory.init(new CertPathTrustManagerParameters(parameters));
        X509TrustManager manager = (X509TrustManager) factory.getTrustManagers()[0];

        manager.checkServerTrusted(chain("ec"), "EC");
        assertThrows(CertificateException.class, () -> manager.checkServerTrusted(chain("rsa-other"), "RSA"));
    }

    @Test
    void storeKeyManagerChoosesAliasByKeyType() throws Exception {
        X509ExtendedKeyManager manager = keyManager("Store", null);

        // Alias prefix 0 is the only store, because init with a key store and password yields a
        // single builder.
        assertEquals("0.ec", manager.chooseServerAlias("EC", null, null));
        assertEquals("0.ec", manager.chooseEngineServerAlias("EC", null, null));
        // DSA has no key, so EC, the next requested type, wins over RSA. The second call asks for
        // RSA first and gets an RSA key, so the order of the requested types decides.
        assertEquals("0.ec", manager.chooseClientAlias(new String[] {"DSA", "EC", "RSA"}, null, null));
        assertEquals("RSA", manager.getPrivateKey(manager.chooseClientAlias(new String[] {"RSA", "EC"}, null, null))
                .getAlgorithm());
        // Two RSA entries, rsa and rsa-other, give two server aliases.
        assertEquals(2, manager.getServerAliases("RSA", null).length);
        assertNull(manager.chooseServerAlias("DSA", null, null));
        assertArrayEquals(keys.getCertificateChain("ec"), manager.getCertificateChain("0.ec"));
        assertEquals(keys.getKey("ec", PASSWORD), manager.getPrivateKey("0.ec"));
        // A plain alias without the index prefix gives null, and so does an index past the last
        // builder.
        assertNull(manager.getPrivateKey("ec"));
        assertNull(manager.getPrivateKey("1.ec"));
    }

    @Test
    void builderKeyManagerChoosesAliasByIssuer() throws Exception {
        KeyStore.Builder builder = KeyStore.Builder.newInstance(keys, new KeyStore.PasswordProtection(PASSWORD));
        X509ExtendedKeyManager manager = keyManager("Builder", new KeyStoreBuilderParameters(builder));
        // Element 1 of each chain is its issuing CA certificate. Its subject is what the issuer
        // lists are matched against.
        Principal otherCa = chain("rsa-other")[1].getSubjectX500Principal();
        Principal testCa = chain("rsa")[1].getSubjectX500Principal();

        // With Other-CA listed, only rsa-other qualifies. With Test-CA listed, rsa qualifies.
        assertEquals("0.rsa-other", manager.chooseServerAlias("RSA", new Principal[] {otherCa}, null));
        assertEquals("0.rsa-other", manager.chooseEngineClientAlias(new String[] {"RSA"}, new Principal[] {otherCa}, null));
        assertEquals("0.rsa", manager.chooseServerAlias("RSA", new Principal[] {testCa}, null));
        // No EC key is issued by Other-CA, so the result is null, not a key from another issuer.
        assertNull(manager.chooseServerAlias("EC", new Principal[] {otherCa}, null));
        assertNotNull(manager.getPrivateKey("0.rsa-other"));
        assertEquals(2, manager.getCertificateChain("0.rsa-other").length);

        // The Builder factory also accepts the key store and password init and still matches by
        // issuer.
        assertEquals("0.ec", keyManager("Builder", null).chooseServerAlias("EC", new Principal[] {testCa}, null));
    }

    @Test
    void builderKeyManagerReadsEachAliasFromItsOwnStore() throws Exception {
        char[] otherPassword = "secret".toCharArray();
        KeyStore other = KeyStore.getInstance("PKCS12");
        other.load(null, null);
        // The second store holds the ec key and chain under the name "rsa" with its own password.
        // The alias name collides with an entry of the first store while holding a different key
        // type.
        other.setKeyEntry("rsa", keys.getKey("ec", PASSWORD), otherPassword, keys.getCertificateChain("ec"));
        X509ExtendedKeyManager manager = keyManager("Builder", new KeyStoreBuilderParameters(List.of(
                KeyStore.Builder.newInstance(keys, new KeyStore.PasswordProtection(PASSWORD)),
                KeyStore.Builder.newInstance(other, new KeyStore.PasswordProtection(otherPassword)))));

        // Aliases are numbered by builder position: 0 for keys and 1 for other. "1.rsa" is listed
        // for EC because of its key, not its name.
        assertEquals(List.of("0.ec", "1.rsa"), List.of(manager.getServerAliases("EC", null)));
        assertEquals("EC", manager.getPrivateKey("1.rsa").getAlgorithm());
        assertArrayEquals(keys.getCertificateChain("ec"), manager.getCertificateChain("1.rsa"));
        // "0.rsa" still reads the first store's RSA key, so the index selects the store. Index 2
        // is past the two builders and gives null.
        assertEquals("RSA", manager.getPrivateKey("0.rsa").getAlgorithm());
        assertNull(manager.getPrivateKey("2.rsa"));
    }

    @Test
    void wrongParametersAreRefused() throws Exception {
        PKIXBuilderParameters builderParameters = new PKIXBuilderParameters(trust, null);
        ManagerFactoryParameters certPath = new CertPathTrustManagerParameters(builderParameters);
        // Plain PKIXParameters, not the builder subclass the PKIX factory requires.
        ManagerFactoryParameters notBuilder = new CertPathTrustManagerParameters(new PKIXParameters(trust));
        ManagerFactoryParameters other = new ManagerFactoryParameters() { };

        // The Store trust factory refuses the same cert-path parameters that the PKIX factory
        // accepts in pkixTrustManagerFromCertPathParameters.
        assertThrows(InvalidAlgorithmParameterException.class,
                () -> TrustManagerFactory.getInstance("Store", PROVIDER).init(certPath));
        assertThrows(InvalidAlgorithmParameterException.class,
                () -> TrustManagerFactory.getInstance("PKIX", PROVIDER).init(other));
        assertThrows(InvalidAlgorithmParameterException.class,
                () -> TrustManagerFactory.getInstance("PKIX", PROVIDER).init(notBuilder));
        assertThrows(InvalidAlgorithmParameterException.class,
                () -> KeyManagerFactory.getInstance("Store", PROVIDER).init(other));
        // The Builder key factory refuses trust-manager parameters, so it takes key store builder
        // parameters only.
        assertThrows(InvalidAlgorithmParameterException.class,
                () -> KeyManagerFactory.getInstance("Builder", PROVIDER).init(certPath));
        // A wrong password fails at init with UnrecoverableKeyException, not when a key is later
        // fetched.
        assertThrows(UnrecoverableKeyException.class,
                () -> KeyManagerFactory.getInstance("Store", PROVIDER).init(keys, "wrong".toCharArray()));
    }

    @Test
    void managersBeforeInitAreRefused() throws Exception {
        for (String algorithm : new String[] {"Store", "PKIX"}) {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(algorithm, PROVIDER);
            // Asking for managers before init throws IllegalStateException, and so does the same
            // request to each key manager factory.
            assertThrows(IllegalStateException.class, factory::getTrustManagers);
        }
        for (String algorithm : new String[] {"Store", "Builder"}) {
            KeyManagerFactory factory = KeyManagerFactory.getInstance(algorithm, PROVIDER);
            assertThrows(IllegalStateException.class, factory::getKeyManagers);
        }
    }
}
