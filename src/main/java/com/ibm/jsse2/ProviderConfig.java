package com.ibm.jsse2;

/** The crypto provider that lookups are bound to, if one is configured. */
final class ProviderConfig {

    private ProviderConfig() {
    }

    static boolean isConfigured() {
        return JsseCrypto.providerName != null;
    }

    static String getProviderName() {
        return JsseCrypto.providerName;
    }
}
