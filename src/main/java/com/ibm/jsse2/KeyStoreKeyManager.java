package com.ibm.jsse2;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.util.Collections;

/** The key manager of one key store whose keys share its password. */
final class KeyStoreKeyManager extends BuilderKeyManager {

    /** Recovers every key of the store with the password, so that a wrong one fails here. */
    KeyStoreKeyManager(KeyStore store, char[] password)
            throws KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException {
        super(KeyStore.Builder.newInstance(store, new KeyStore.PasswordProtection(password)));
        for (String alias : Collections.list(store.aliases())) {
            if (store.isKeyEntry(alias)) {
                store.getKey(alias, password);
            }
        }
    }
}
