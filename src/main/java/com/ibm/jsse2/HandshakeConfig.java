package com.ibm.jsse2;

import java.util.Map;

/**
 * Handshake settings: the extended master secret policy, and the extensions
 * enabled for each handshake message.
 */
final class HandshakeConfig {
    static boolean extendedMasterSecretEnabled = true;
    static boolean fallbackAllowed = true;
    static boolean requireExtendedMasterSecret = false;

    private final Map<Handshaking, SSLExtension[]> enabledExtensions;

    HandshakeConfig(Map<Handshaking, SSLExtension[]> enabledExtensions) {
        this.enabledExtensions = enabledExtensions;
    }

    SSLExtension[] getEnabledExtensions(Handshaking type) {
        return enabledExtensions.getOrDefault(type, new SSLExtension[0]);
    }
}
