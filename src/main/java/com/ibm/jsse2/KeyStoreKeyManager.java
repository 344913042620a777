package com.ibm.jsse2;

import java.security.KeyStore;

/** The key manager of one key store whose keys share its password. */
final class KeyStoreKeyManager extends BuilderKeyManager {

    KeyStoreKeyManager(KeyStore store, char[] password) {
        super(KeyStore.Builder.newInstance(store, new KeyStore.PasswordProtection(password)));
    }
}
