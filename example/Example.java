/*
 * Builds a JCA provider in memory that maps factory algorithm names to implementation class names,
 * and passes it straight to the getInstance calls without installing it. It loads a PKCS12 key
 * store from the path and password given as the first two arguments. The key manager then picks an
 * RSA server alias and its chain. A trust manager built on the same store checks that chain, and
 * the program prints the alias, the subject and the result.
 */
import java.io.FileInputStream;
import java.security.KeyStore;
import java.security.Provider;
import java.security.cert.X509Certificate;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509KeyManager;
import javax.net.ssl.X509TrustManager;

/**
 * Does a provider's part: registers the factories with the JCA, then gets key
 * and trust managers for a key store through them.
 * Usage: Example <key store> <password>
 */
public class Example {
    public static void main(String[] args) throws Exception {
        // The anonymous subclass's initializer fills the provider's map with "Type.Algorithm"
        // keys, which getInstance resolves against this object.
        Provider provider = new Provider("ExampleTLS", "1.0", "Trust and key manager factories") {
            {
                put("TrustManagerFactory.ExampleStore",
                        "com.ibm.jsse2.AbstractTrustManagerFactory$KeyStoreOnlyTrustManagerFactory");
                put("TrustManagerFactory.ExamplePKIX",
                        "com.ibm.jsse2.AbstractTrustManagerFactory$PKIXTrustManagerFactory");
                put("KeyManagerFactory.ExampleStore", "com.ibm.jsse2.KeyManagerFactoryImpl$StoreKeyManagerFactory");
                put("KeyManagerFactory.ExampleBuilder", "com.ibm.jsse2.KeyManagerFactoryImpl$BuilderKeyManagerFactory");
            }
        };
        char[] password = args[1].toCharArray();
        // The same password both unlocks the store here and recovers its keys in kmf.init below.
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(args[0])) {
            store.load(in, password);
        }

        KeyManagerFactory kmf = KeyManagerFactory.getInstance("ExampleStore", provider);
        kmf.init(store, password);
        // Only the first manager is used; the cast assumes the factory yields an X509KeyManager
        // there.
        X509KeyManager keyManager = (X509KeyManager) kmf.getKeyManagers()[0];
        // Per the X509KeyManager contract, this returns null when no entry matches; the null
        // issuers and socket leave the choice to key type alone.
        String alias = keyManager.chooseServerAlias("RSA", null, null);
        X509Certificate[] chain = keyManager.getCertificateChain(alias);
        System.out.println("server alias: " + alias);
        System.out.println("subject: " + chain[0].getSubjectX500Principal());

        TrustManagerFactory tmf = TrustManagerFactory.getInstance("ExamplePKIX", provider);
        // The key store doubles as the set of trust anchors, so a chain issued by a certificate in
        // it can pass.
        tmf.init(store);
        X509TrustManager trustManager = (X509TrustManager) tmf.getTrustManagers()[0];
        boolean trusted;
        // Any exception from the check, not only CertificateException, is reported as untrusted.
        try {
            trustManager.checkServerTrusted(chain, "RSA");
            trusted = true;
        } catch (Exception e) {
            trusted = false;
        }
        System.out.println("chain trusted: " + trusted);
    }
}
